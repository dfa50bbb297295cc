/*
 * Reads the device's shared images and videos through MediaStore and supplies what the screens act
 * on. load gives one list, newest first, and albums groups that same list, so the album order and
 * the covers come from one sort. share and the two delete functions take items or uris from that
 * list. PERMS is what the app asks for, and hasAccess and isPartial read the same grants back, so
 * the three must change together.
 */
package com.zallevo.codengallery

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns

/** One entry of the album list; the album "__all__" holds every item. */
data class Album(val id: String, val name: String, val cover: MediaItem, val count: Int)

// MediaStore access: permissions, loading, albums, share and delete.
object Media {
    /**
     * Levels are tested newest first, so each device matches exactly one branch. Android 14 adds
     * the user-selected grant, 13 splits reading into images and video, 11 and 12 ask only to
     * read, and older levels also ask to write.
     */
    val PERMS: Array<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> arrayOf(READ_EXTERNAL_STORAGE)
        else -> arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }

    private fun granted(ctx: Context, perm: String) =
        ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    // Any read permission is enough: on Android 14 the user may share only some items.
    fun hasAccess(ctx: Context) = PERMS.any { it != WRITE_EXTERNAL_STORAGE && granted(ctx, it) }

    /**
     * This is true only on Android 14 and later, when the selected-items grant is held and neither
     * full read grant is.
     */
    fun isPartial(ctx: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        granted(ctx, READ_MEDIA_VISUAL_USER_SELECTED) && !granted(ctx, READ_MEDIA_IMAGES) && !granted(ctx, READ_MEDIA_VIDEO)

    /** Every image and video of the external volume, newest first. */
    fun load(ctx: Context): List<MediaItem> {
        // The cursor is read by position below, so indexes 0 to 6 follow this order. Moving or
        // adding a column means changing those reads.
        val cols = arrayOf(FileColumns._ID, FileColumns.MEDIA_TYPE, FileColumns.BUCKET_ID, FileColumns.BUCKET_DISPLAY_NAME,
            FileColumns.DATE_ADDED, FileColumns.DURATION, FileColumns.MIME_TYPE)
        val kinds = arrayOf(FileColumns.MEDIA_TYPE_IMAGE.toString(), FileColumns.MEDIA_TYPE_VIDEO.toString())
        val list = ArrayList<MediaItem>()
        // A null cursor skips the block and leaves the list empty.
        ctx.contentResolver.query(MediaStore.Files.getContentUri("external"), cols,
            "${FileColumns.MEDIA_TYPE} IN (?, ?)", kinds, "${FileColumns.DATE_ADDED} DESC")?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val isVideo = c.getInt(1) == FileColumns.MEDIA_TYPE_VIDEO
                val table = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // Null text columns become empty strings. Images always get duration 0, whatever
                // that column holds.
                list += MediaItem(id, ContentUris.withAppendedId(table, id), isVideo, c.getString(2).orEmpty(),
                    c.getString(3).orEmpty(), c.getLong(4), if (isVideo) c.getLong(5) else 0L, c.getString(6).orEmpty())
            }
        }
        return list
    }

    /** "__all__" first, then one album per bucket; each covered by its newest item. */
    fun albums(items: List<MediaItem>): List<Album> {
        if (items.isEmpty()) return emptyList()
        // groupBy keeps the order in which buckets first appear. Because the items come newest
        // first, the albums are ordered by their newest item, so a bucket whose latest item was
        // added later comes first.
        return listOf(Album("__all__", "All", items.first(), items.size)) +
            items.groupBy { it.bucketId }.map { (id, list) -> Album(id, list.first().bucketName, list.first(), list.size) }
    }

    /**
     * MediaStore.createDeleteRequest exists only from Android 11. The sender it returns opens the
     * system dialog, and nothing is deleted unless the user allows it.
     */
    fun deleteRequest(ctx: Context, uris: List<Uri>): IntentSender =
        MediaStore.createDeleteRequest(ctx.contentResolver, uris).intentSender

    fun deleteDirect(ctx: Context, uris: List<Uri>) {
        uris.forEach { ctx.contentResolver.delete(it, null, null) }
    }

    /** Opens the system share sheet for the items, with read access to their uris. */
    fun share(ctx: Context, items: List<MediaItem>) {
        val uris = ArrayList(items.map { it.uri })
        val mimes = items.map { it.mime }.distinct()
        val kinds = mimes.map { it.substringBefore('/') }.distinct()
        val type = mimes.singleOrNull() ?: kinds.singleOrNull()?.let { "$it/*" } ?: "*/*"
        // Exactly one uri is sent with ACTION_SEND. Any other count, zero included, goes as a list
        // with ACTION_SEND_MULTIPLE.
        val send = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        send.setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, null))
    }

    /** 42 s as "0:42", 725 s as "12:05", 3723 s as "1:02:03". */
    fun duration(ms: Long): String {
        val s = ms / 1000
        // Seconds are rounded down, so 83 999 ms shows as 1:23. Minutes are not wrapped below an
        // hour, so 3599 s gives 59:59.
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }
}
