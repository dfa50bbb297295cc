/*
 * Checks Media's functions directly against Robolectric's media provider, filled through addMedia,
 * and against a bare activity for sharing. The tests cover load's order and fields, album
 * grouping, duration text, the access flags as grants are added, the share intent's action and
 * type, and deleteDirect.
 */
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
        // The dates 100, 200 and 300 are added out of order, so the test shows that load sorts by
        // date and not by insertion.
        val old = addMedia(ctx, "Camera", "a.jpg", "image/jpeg", 100)
        val clip = addMedia(ctx, "Trips", "b.mp4", "video/mp4", 200, 83_000)
        val new = addMedia(ctx, "Camera", "c.png", "image/png", 300)
        val items = Media.load(ctx)
        assertEquals(listOf(new, clip, old), items.map { it.uri })
        // addMedia sets the bucket id to the album name's hashCode, and the item id is the uri's
        // last path segment.
        assertEquals(MediaItem(clip.lastPathSegment!!.toLong(), clip, true, "Trips".hashCode().toString(), "Trips", 200, 83_000, "video/mp4"), items[1])
        // All comes first, then Camera, whose newest item (300) is newer than Trips' item (200).
        assertEquals(listOf("All" to 3, "Camera" to 2, "Trips" to 1), Media.albums(items).map { it.name to it.count })
        assertEquals(listOf("__all__", "Camera".hashCode().toString()), Media.albums(items).take(2).map { it.id })
        // No items give no albums at all, not an empty All.
        assertEquals(emptyList<Album>(), Media.albums(emptyList()))
    }

    @Test
    fun formatsDurations() {
        assertEquals(listOf("0:42", "12:05", "1:02:03"), listOf(42_000L, 725_000L, 3_723_000L).map(Media::duration))
    }

    @Test
    fun accessFollowsTheGrants() {
        // There are no grants at the start, so both flags are false. The partial case that follows
        // needs the runtime at Android 14 or above.
        assertEquals(false to false, Media.hasAccess(ctx) to Media.isPartial(ctx))
        shadowOf(ctx).grantPermissions(READ_MEDIA_VISUAL_USER_SELECTED)
        assertEquals(true to true, Media.hasAccess(ctx) to Media.isPartial(ctx))
        // The full read grants turn partial off even though the selected-items grant is still
        // held.
        shadowOf(ctx).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        assertEquals(true to false, Media.hasAccess(ctx) to Media.isPartial(ctx))
    }

    @Test
    fun sharesOneOrSeveralItemsWithAFittingType() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The three items differ only in uri and mime, the only fields share reads.
        val jpg = MediaItem(1, Uri.parse("content://media/external/images/media/1"), false, "b", "B", 1, 0, "image/jpeg")
        val png = jpg.copy(uri = Uri.parse("content://media/external/images/media/2"), mime = "image/png")
        val mp4 = jpg.copy(uri = Uri.parse("content://media/external/video/media/3"), mime = "video/mp4")
        fun share(vararg items: MediaItem): Intent {
            Media.share(activity, items.toList())
            val chooser = shadowOf(activity).nextStartedActivity
            // Every share goes through the chooser, whose EXTRA_INTENT is the send intent.
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }
        val one = share(jpg)
        assertEquals(listOf(Intent.ACTION_SEND, "image/jpeg", jpg.uri), listOf(one.action, one.type, one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, one.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val images = share(jpg, png)
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "image/*"), listOf(images.action, images.type))
        assertEquals(listOf(jpg.uri, png.uri), images.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("*/*", share(jpg, mp4).type)
    }

    @Test
    fun deleteDirectRemovesTheRows() {
        val kept = addMedia(ctx, "Camera", "a.jpg", "image/jpeg", 1)
        val gone = listOf(addMedia(ctx, "Camera", "b.jpg", "image/jpeg", 2), addMedia(ctx, "Trips", "c.mp4", "video/mp4", 3))
        // Two rows from different albums and tables are removed in one call; afterwards load
        // returns only the kept row.
        Media.deleteDirect(ctx, gone)
        assertEquals(listOf(kept), Media.load(ctx).map { it.uri })
    }
}
