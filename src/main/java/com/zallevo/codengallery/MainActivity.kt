/*
 * A single-activity Compose gallery: MainActivity installs a Coil image loader that can decode
 * video frames, then renders GalleryRoot with a version counter it raises on each resume.
 * GalleryRoot re-reads access and the partial flag, reloads media through Media whenever version
 * or access changes, and derives the album list and the selected album's items from that load.
 * Navigation lives in album and viewerIndex, which survive recreation: a null album shows the
 * album list, and a non-negative index opens the viewer. Deletion uses a system confirmation on R
 * and later, and direct removal before that.
 */
package com.zallevo.codengallery

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import coil.Coil
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Root of the gallery UI; access and media are reloaded whenever version changes.
@Composable
private fun GalleryRoot(version: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flags are read synchronously, so the first frame already shows the right screen before
    // the effects run.
    var hasAccess by remember { mutableStateOf(Media.hasAccess(ctx)) }
    var partial by remember { mutableStateOf(Media.isPartial(ctx)) }

    LaunchedEffect(version) { hasAccess = Media.hasAccess(ctx); partial = Media.isPartial(ctx) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { hasAccess = Media.hasAccess(ctx); partial = Media.isPartial(ctx) }

    // Null means not loaded yet, and AlbumsScreen receives null in that case; a failed load
    // becomes an empty list instead.
    var all by remember { mutableStateOf<List<MediaItem>?>(null) }
    LaunchedEffect(version, hasAccess) {
        if (hasAccess) all = withContext(Dispatchers.IO) { try { Media.load(ctx) } catch (_: Exception) { emptyList() } }
    }

    // Scoped-storage delete confirmation launcher.
    var afterDelete by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The callback is taken and cleared before the result is checked, so a cancelled dialog cannot
    // leave it behind for a later delete. On R and later no reload happens here; the resume after
    // the dialog raises version, and that reload picks up the change.
    val deleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { r ->
        val done = afterDelete; afterDelete = null
        if (r.resultCode == android.app.Activity.RESULT_OK) done?.invoke()
    }

    // The lambda is remembered so its identity stays stable across recompositions. An empty
    // selection does nothing and never calls done.
    val delete = remember(deleteLauncher, ctx, scope) {
        { list: List<MediaItem>, done: () -> Unit ->
            val uris = list.map { it.uri }
            if (uris.isNotEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        // The callback is stored before the launch, and the catch clears it if
                        // building or launching the request throws.
                        afterDelete = done
                        deleteLauncher.launch(IntentSenderRequest.Builder(Media.deleteRequest(ctx, uris)).build())
                    } catch (_: Exception) { afterDelete = null }
                } else {
                    // Before R the files are removed directly off the main thread, the media are
                    // reloaded, as no dialog pauses the activity, and done runs only after that.
                    scope.launch { all = withContext(Dispatchers.IO) { Media.deleteDirect(ctx, uris); Media.load(ctx) }; done() }
                }
            }
        }
    }

    var album by rememberSaveable { mutableStateOf<String?>(null) }
    // A value of -1 means the grid is shown, not the viewer.
    var viewerIndex by rememberSaveable { mutableIntStateOf(-1) }

    val albums = remember(all) { Media.albums(all.orEmpty()) }
    val currentAlbum = albums.firstOrNull { it.id == album }
    val items = remember(all, album) {
        // With no album selected the list is empty. The id "__all__" keeps every item, and any
        // other id filters by bucketId.
        val a = album ?: return@remember emptyList()
        val list = all.orEmpty()
        if (a == "__all__") list else list.filter { it.bucketId == a }
    }

    // If a reload leaves the selected album empty, for example after its last item is deleted,
    // this returns to the album list. The "__all__" view and a not-yet-loaded list are left alone.
    LaunchedEffect(all, album) { if (album != null && album != "__all__" && items.isEmpty() && all != null) { album = null; viewerIndex = -1 } }

    Box(Modifier.fillMaxSize().appBackground(), contentAlignment = Alignment.TopStart) {
        when {
            !hasAccess -> PermissionScreen { permLauncher.launch(Media.PERMS) }
            album == null -> AlbumsScreen(albums = if (all == null) null else albums,
                limited = partial,
                onRefresh = { permLauncher.launch(Media.PERMS) },
                onOpenAlbum = { album = it.id; viewerIndex = -1 })
            // A set index with no items falls through to AlbumScreen.
            viewerIndex >= 0 && items.isNotEmpty() -> {
                // Items can shrink after a delete, so the index is clamped: with viewerIndex 5 and
                // three items, index 2 is shown.
                val idx = viewerIndex.coerceIn(0, items.lastIndex)
                Viewer(items = items, startIndex = idx,
                    onIndexChange = { viewerIndex = it },
                    onBack = { viewerIndex = -1 },
                    onShare = { Media.share(ctx, listOf(it)) },
                    onDelete = { item -> delete(listOf(item)) { } })
            }
            else -> AlbumScreen(albumName = currentAlbum?.name ?: "Album",
                items = items,
                onBack = { album = null },
                onOpen = { viewerIndex = it },
                onShare = { Media.share(ctx, it) },
                onDelete = delete)
        }
    }
}

class MainActivity : ComponentActivity() {
    /**
     * Because this is Compose state, each increment recomposes GalleryRoot with a new key, which
     * reruns its effects.
     */
    private var version by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Video cells and posters show a frame decoded from the video itself. Set once per process,
        // so a recreated activity keeps the loader and its memory cache.
        if (!loaderSet) {
            Coil.setImageLoader(ImageLoader.Builder(applicationContext).components { add(VideoFrameDecoder.Factory()) }.build())
            loaderSet = true
        }
        setContent { GalleryRoot(version) }
    }

    // Raised on every resume, so a permission given in the settings or a confirmed delete shows.
    override fun onResume() {
        super.onResume()
        version++
    }

    private companion object {
        /**
         * Stored in the companion, so the flag lasts for the whole process across activity
         * instances.
         */
        var loaderSet = false
    }
}
