/*
 * Drives MainActivity through the permission screen, the albums, one album's grid and the item
 * viewer under Robolectric. Rows are added with addMedia before start(), which grants the
 * permissions and only then launches the activity. Steps find nodes by their visible texts, treat
 * nodes with a long-click action as grid cells, and poll for up to 3000 ms wherever the screen
 * updates asynchronously.
 */
package com.zallevo.codengallery

import android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class GalleryTest {
    /**
     * The empty rule leaves launching to ActivityScenario, so permissions can be granted before
     * the activity exists.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start(perms: Array<String> = Media.PERMS) {
        shadowOf(ctx).grantPermissions(*perms)
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    @After
    fun close() = scenario.close()

    private fun waitFor(text: String) = rule.waitUntil(3000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * These are the nodes with a long-click action, counted and indexed in grid order as the
     * album's cells.
     */
    private fun cells() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
    private fun waitForCells(n: Int) = rule.waitUntil(3000) { cells().fetchSemanticsNodes().size == n }
    /**
     * The activity started last is the chooser, and its EXTRA_INTENT is the send intent. Reading
     * it takes it off Robolectric's queue.
     */
    private fun shared(): Intent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    /**
     * Searches the view tree depth-first for the first VideoView, or returns null.
     */
    private fun videoView(v: View): VideoView? = v as? VideoView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { videoView(it) }
    /**
     * Items are dated 1 to n and the list is reversed to match the grid's newest-first order, so
     * camera(3) returns the uris of 3.jpg, 2.jpg and 1.jpg.
     */
    private fun camera(n: Int) = (1..n).map { addMedia(ctx, "Camera", "$it.jpg", "image/jpeg", it.toLong()) }.reversed()

    @Test
    fun startsOnPermissionScreenAndAllowingShowsAlbums() {
        camera(1)
        start(emptyArray())
        assertEquals("Coden Gallery", activity.getString(R.string.app_name))
        click("Allow access")
        assertEquals(Media.PERMS.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        allowAccess(activity)
        waitFor("Camera")
    }

    @Test
    fun listsAlbumsThenSelectsInTheGridAndBackClearsFirst() {
        camera(3)
        addMedia(ctx, "Trips", "v.mp4", "video/mp4", 9, 83_000)
        start()
        waitFor("All")
        // Trips' video is dated 9, which is newer than Camera's 1 to 3, so Trips comes before
        // Camera. All counts all four items.
        assertEquals(listOf("Coden Gallery", "All", "4", "Trips", "1", "Camera", "3"), shownTexts(rule))
        click("Camera")
        waitForCells(3)
        // A long press starts the selection, and a plain tap while selecting adds the next cell.
        cells()[0].performTouchInput { longClick() }
        rule.onNodeWithText("1 selected").assertExists()
        cells()[1].performClick()
        rule.onNodeWithText("2 selected").assertExists()
        // The first back only clears the selection and the title reverts to Camera; the second
        // back leaves for the albums.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Camera").assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("All")
    }

    @Test
    fun sharesAndDeletesTheSelectionThenFallsBackToAlbums() {
        val (c3, c2) = camera(3)
        addMedia(ctx, "Trips", "v.mp4", "video/mp4", 0)
        start()
        waitFor("Camera")
        click("Camera")
        waitForCells(3)
        cells()[0].performTouchInput { longClick() }
        cells()[1].performClick()
        click("Share")
        assertEquals(listOf(c3, c2), shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        click("Delete")
        // Cancelling deletes nothing and keeps the selection, so the next Delete asks again for
        // the same two items.
        DeleteConfirm.answer(scenario, false)

        rule.waitForIdle()
        assertEquals(3, cells().fetchSemanticsNodes().size)
        click("Delete")
        DeleteConfirm.answer(scenario, true)
        // Only 1.jpg is left.
        waitForCells(1)
        cells()[0].performTouchInput { longClick() }
        // Before Android 11 the file goes without a dialog, and the grid reloads all the same.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        click("Delete")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        // Once Camera is empty, the albums screen is back and Trips is still listed.
        waitFor("Trips")
    }

    @Test
    fun limitedAccessShowsNoticeThatAsksAgain() {
        // With only the user-selected grant, the albums screen shows the limited notice.
        start(arrayOf(READ_MEDIA_VISUAL_USER_SELECTED))
        click("Share more")
        assertEquals(Media.PERMS.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun viewerPagesTogglesBarZoomsPlaysSharesDeletesAndGoesBack() {
        // Grid order is 4.jpg, 3.jpg, v.mp4, 1.jpg. The 83 s video, dated 2, is uris[2].
        val uris = listOf(4L, 3L, 2L, 1L).map {
            if (it == 2L) addMedia(ctx, "Camera", "v.mp4", "video/mp4", it, 83_000) else addMedia(ctx, "Camera", "$it.jpg", "image/jpeg", it)
        }
        start()
        waitFor("Camera")
        click("Camera")
        waitForCells(4)
        // The second cell, 3.jpg, opens as 2 / 4.
        cells()[1].performClick()
        rule.onNodeWithText("2 / 4").assertExists()
        rule.onRoot().performTouchInput { click() }
        // Advancing the main clock lets the bar's change finish before the check.
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("2 / 4").assertDoesNotExist()
        rule.onRoot().performTouchInput { click() }
        rule.mainClock.advanceTimeBy(500)
        // The fingers move from 20 px to 400 px apart, which zooms in. The swipe that follows must
        // not turn the page while zoomed.
        rule.onRoot().performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(200f, 0f), center + Offset(10f, 0f), center + Offset(200f, 0f)) }
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.onNodeWithText("2 / 4").assertExists()
        // After the double tap, the swipe does reach the next page, the video at 3 / 4, whose
        // length shows as 1:23.
        rule.onRoot().performTouchInput { doubleClick() }
        rule.onRoot().performTouchInput { swipeLeft() }
        waitFor("3 / 4")
        rule.onNodeWithText("1:23").assertExists()
        click("▶")
        assertEquals(uris[2].toString(), shadowOf(rule.runOnIdle { videoView(activity.window.decorView) }!!).videoURIString)
        click("Share")
        assertEquals(uris[2], shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        click("Delete")
        DeleteConfirm.answer(scenario, true)
        // After the delete the viewer stays open and the total drops to 3.
        waitFor("3 / 3")
        activity.onBackPressedDispatcher.onBackPressed()
        waitForCells(3)
    }
}
