/*
 * Shows a list of media items full screen in a horizontal pager. Each page is either a zoomable
 * image or a video page that shows a poster until play is pressed. Viewer owns the pager state and
 * two flags. The chrome flag is flipped by taps on any page and controls the top bar. The zoomed
 * flag is reported only by the current image page and turns off swiping while that image is
 * magnified. Page changes clear the zoom flag and report the new index to the caller, and the
 * bar's Share and Delete buttons always act on the item under the current page.
 */
package com.zallevo.codengallery

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Full-screen viewer over the given list.
 * Images: pinch-zoom, pan while zoomed, double-tap toggles zoom.
 * Videos: poster + play -> VideoView with system media controls.
 * Swipe left/right pages; tapping toggles the top bar.
 */
@Composable
fun Viewer(
    items: List<MediaItem>,
    startIndex: Int,
    onIndexChange: (Int) -> Unit,
    onBack: () -> Unit,
    onShare: (MediaItem) -> Unit,
    onDelete: (MediaItem) -> Unit,
) {
    BackHandler(onBack = onBack)
    // The pager is remembered once, so its pageCount lambda reads this updated state; after a
    // deletion shrinks items, the page count follows the new size.
    val slideCount by rememberUpdatedState(items.size)
    val pager = rememberPagerState(
        initialPage = startIndex,
        pageCount = { slideCount },
    )
    var chrome by remember { mutableStateOf(true) }
    var zoomed by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever the settled page changes. Zoom tracking belongs
    // to the current page only, so clearing the flag here turns swiping back on for the new page.
    LaunchedEffect(pager.currentPage) {
        zoomed = false
        onIndexChange(pager.currentPage)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Pages are keyed by item id, falling back to the index when the index is past the end. A
        // page therefore keeps its id-keyed state when items shift after a delete.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !zoomed,
            key = { items.getOrNull(it)?.id ?: it },
        ) { page ->
            val item = items.getOrNull(page) ?: return@HorizontalPager
            if (item.isVideo) {
                VideoPage(
                    item = item,
                    isCurrent = pager.currentPage == page,
                    onTap = { chrome = !chrome },
                )
            } else {
                // Only the page that is current may set zoomed. This stops a neighbouring page
                // that is composed during a swipe from locking scrolling.
                ZoomableImage(
                    item = item,
                    onTap = { chrome = !chrome },
                    onZoomChange = { z ->
                        if (pager.currentPage == page) zoomed = z
                    },
                )
            }
        }

        if (chrome) {
            // getOrNull is needed because currentPage can briefly point past the end after the
            // list shrinks; when it does, the Share and Delete actions are hidden.
            val current = items.getOrNull(pager.currentPage)
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color(0xCC000000), Color.Transparent),
                        ),
                    ),
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .height(56.dp)
                        .padding(start = 4.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onBack),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("‹", color = Pal.goldText, fontSize = 30.sp)
                    }
                    Spacer(Modifier.width(4.dp))
                    // The counter is one-based, so page index 0 of 12 items reads "1 / 12".
                    Text(
                        "${pager.currentPage + 1} / ${items.size}",
                        color = Pal.textMain,
                        fontSize = 15.sp,
                        modifier = Modifier.weight(1f),
                    )
                    if (current != null) {
                        BarAction("Share") { onShare(current) }
                        Spacer(Modifier.width(4.dp))
                        DeleteButton("Delete") { onDelete(current) }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun ZoomableImage(
    item: MediaItem,
    onTap: () -> Unit,
    onZoomChange: (Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    // Scale and offset are keyed by item id, so a different item on this page starts again at 1x
    // with no pan.
    val scale = remember(item.id) { mutableFloatStateOf(1f) }
    val offset = remember(item.id) { mutableStateOf(Offset.Zero) }
    // The gesture blocks are keyed only on item id and are not restarted when the callbacks
    // change. They read these state holders so that they always call the latest lambdas.
    val zoomChanged = rememberUpdatedState(onZoomChange)
    val tap by rememberUpdatedState(onTap)

    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(item.id) {
                detectTapGestures(
                    onDoubleTap = {
                        if (scale.floatValue > 1f) {
                            // Zooming out also clears the pan, so the image returns to its fitted,
                            // unshifted position.
                            scale.floatValue = 1f
                            offset.value = Offset.Zero
                        } else {
                            // From 1x, a double tap jumps to 2.5x about the layer centre, which is
                            // graphicsLayer's default origin. A second double tap returns to 1x.
                            // Each toggle reports true and then false to the parent.
                            scale.floatValue = 2.5f
                        }
                        zoomChanged.value(scale.floatValue > 1f)
                    },
                    onTap = { tap() },
                )
            }
            .pointerInput(item.id) {
                // Pinch zoom and zoomed pan, bounded as zoomableImageGestures describes.
                awaitEachGesture { zoomableImageGestures(scale, offset, zoomChanged) }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The decode is limited to a 2048 px target size rather than full resolution. The zoom and
        // pan below are applied as a graphics-layer transform, so they need no re-decode or
        // relayout.
        AsyncImage(
            model = ImageRequest.Builder(ctx)
                .data(item.uri)
                .size(2048)
                .build(),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
        )
    }
}

@Composable
private fun VideoPage(
    item: MediaItem,
    isCurrent: Boolean,
    onTap: () -> Unit,
) {
    val ctx = LocalContext.current
    // Each video page starts on its poster, and the playing flag resets whenever the item id
    // changes.
    var playing by remember(item.id) { mutableStateOf(false) }
    // Leaving the current page drops back to the poster. That removes the AndroidView, and its
    // onRelease stops playback.
    LaunchedEffect(isCurrent) { if (!isCurrent) playing = false }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (playing) {
            AndroidView(
                factory = { c ->
                    FrameLayout(c).apply {
                        // The VideoView sits inside a FrameLayout as child 0, which is where
                        // onRelease looks for it to stop playback.
                        val video = VideoView(c)
                        addView(
                            video,
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER,
                            ),
                        )
                        val controls = MediaController(c)
                        // Anchoring the controller to the video places the system playback
                        // controls over it.
                        controls.setAnchorView(video)
                        video.setMediaController(controls)
                        video.setVideoURI(item.uri)
                        // Playback starts as soon as preparation finishes, so one tap on the play
                        // button is enough.
                        video.setOnPreparedListener { video.start() }
                        // When playback ends, the controls are shown with a zero timeout, which
                        // keeps them visible for a replay.
                        video.setOnCompletionListener { controls.show(0) }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { frame -> (frame.getChildAt(0) as? VideoView)?.stopPlayback() },
            )
        } else {
            // The poster is requested from the video's own uri with a smaller 1600 px target.
            AsyncImage(
                model = ImageRequest.Builder(ctx)
                    .data(item.uri)
                    .size(1600)
                    .build(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(item.id) {
                        // Only the poster forwards taps to toggle the bar. While the video plays,
                        // touches go to the VideoView and its controls instead.
                        detectTapGestures(onTap = { onTap() })
                    },
            )
            // The play button is drawn on top of the poster. Pressing it swaps the poster for the
            // player.
            Box(
                Modifier
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(Color(0xCC0B0B0D))
                    .border(1.5.dp, Pal.gold, CircleShape)
                    .clickable { playing = true },
                contentAlignment = Alignment.Center,
            ) {
                // The start padding nudges the triangle glyph right so that it looks centred in
                // the circle.
                Text(
                    "▶",
                    color = Pal.goldHi,
                    fontSize = 28.sp,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
            Text(
                Media.duration(item.duration),
                color = Pal.textMain,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 48.dp),
            )
        }
    }
}
