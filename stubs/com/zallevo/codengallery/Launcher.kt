// Host part, not app code and not a test: starts MainActivity under Robolectric, the app's host
// here. It fills Robolectric's media provider from a folder (each subfolder an album), taps the
// permission screen's button and allows access as a user would, and for the permission screen and
// the albums screen prints the texts shown and saves a screenshot under target/.
// Run: mvn test-compile exec:exec -Dmedia=FOLDER
package com.zallevo.codengallery

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.URLConnection
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Adds one row to the media provider, in DCIM/album/, and fills in what the device's media scanner
 * would: Robolectric's provider leaves out the media type, names the bucket after the top folder
 * and dates rows now.
 */
fun addMedia(ctx: Context, album: String, name: String, mime: String, date: Long, duration: Long = 0, bytes: ByteArray? = null): Uri {
    val table = if (mime.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val uri = ctx.contentResolver.insert(table, ContentValues().apply {
        put(MediaColumns.DISPLAY_NAME, name)
        put(MediaColumns.MIME_TYPE, mime)
        put(MediaColumns.RELATIVE_PATH, "DCIM/$album/")
    })!!
    ctx.contentResolver.update(uri, ContentValues().apply {
        put(FileColumns.MEDIA_TYPE, if (mime.startsWith("video/")) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE)
        put(MediaColumns.BUCKET_ID, album.hashCode().toString())
        put(MediaColumns.BUCKET_DISPLAY_NAME, album)
        put(MediaColumns.DATE_ADDED, date)
        put(MediaColumns.DURATION, duration)
    }, null, null)
    if (bytes != null) ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    return uri
}

/** The system's permission dialog over the activity: the user allows what was asked last. */
fun allowAccess(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission
    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size))
}

/** Every text on the screen, in the order the semantics tree holds them. */
fun shownTexts(screen: SemanticsNodeInteractionsProvider) = screen.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val folder = File(System.getProperty("media"))
        folder.listFiles()!!.filter { it.isDirectory }.sorted().forEach { album ->
            album.listFiles()!!.sorted().forEach {
                addMedia(rule.activity, album.name, it.name, URLConnection.guessContentTypeFromName(it.name),
                    it.lastModified() / 1000, bytes = it.readBytes())
            }
        }
        show("permission")
        rule.onNodeWithText("Allow access").performClick()
        allowAccess(rule.activity)
        rule.waitUntil(5000) { rule.onAllNodesWithText("All").fetchSemanticsNodes().isNotEmpty() }
        show("albums")
    }

    private fun show(name: String) {
        // Lets coil's decodes, which run off the main thread, reach the screen.
        repeat(10) { Thread.sleep(100); rule.waitForIdle() }
        println("[$name] " + shownTexts(rule).joinToString(" | "))
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/$name.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[$name] screenshot: target/$name.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("media", args.firstOrNull() ?: "stubs/media")
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
