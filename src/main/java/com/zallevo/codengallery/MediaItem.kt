/*
 * Immutable record describing one media entry, flagged as video or not, with its bucket and
 * metadata.
 */
package com.zallevo.codengallery

import android.net.Uri

data class MediaItem(
    val id: Long,
    val uri: Uri,
    val isVideo: Boolean,
    val bucketId: String,
    val bucketName: String,
    val date: Long,
    val duration: Long,
    val mime: String
)
