package com.zallevo.codengallery

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun loadsItemsNewestFirstAndGroupsAlbums() {
        val old = addMedia(ctx, "Camera", "a.jpg", "image/jpeg", 100)
        val clip = addMedia(ctx, "Trips", "b.mp4", "video/mp4", 200, 83_000)
        val new = addMedia(ctx, "Camera", "c.png", "image/png", 300)
        val items = Media.load(ctx)
        assertEquals(listOf(new, clip, old), items.map { it.uri })
        assertEquals(MediaItem(clip.lastPathSegment!!.toLong(), clip, true, "Trips".hashCode().toString(), "Trips", 200, 83_000, "video/mp4"), items[1])
        assertEquals(listOf("All" to 3, "Camera" to 2, "Trips" to 1), Media.albums(items).map { it.name to it.count })
        assertEquals(listOf("__all__", "Camera".hashCode().toString()), Media.albums(items).take(2).map { it.id })
        assertEquals(emptyList<Album>(), Media.albums(emptyList()))
    }
}
