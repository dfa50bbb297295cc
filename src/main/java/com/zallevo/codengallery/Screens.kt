/*
 * Draws the app's screens in Compose from the data and callbacks handed in; the only state kept
 * here is the album grid's selection. AlbumsScreen shows the album grid or a loading or empty
 * note, plus a Share more notice when access is limited. AlbumScreen shows one album's items and
 * turns a selection into Share and Delete calls. Thumb, VideoBadge and the bar buttons are shared
 * pieces. The visible texts are what the tests find nodes by, so changing one means changing the
 * tests.
 */
package com.zallevo.codengallery

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

fun Modifier.appBackground() = background(Pal.bg)

/** Shown while the app may not read photos and videos; onGrant asks for access. */
@Composable
fun PermissionScreen(onGrant: () -> Unit) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.app_name), color = Pal.goldText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text("Allow access to your photos and videos to browse, share and delete them here.",
            color = Pal.textDim, fontSize = 15.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
        // This text is styled as a button. Clip comes before background and clickable, so both the
        // fill and the ripple stay inside the rounded shape. Padding comes after clickable, so the
        // whole pill takes taps.
        Text("Allow access", color = Pal.bg, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(24.dp)).background(Pal.gold).clickable(onClick = onGrant)
                .padding(horizontal = 28.dp, vertical = 12.dp))
    }
}

/** The album list; null albums means the media is still loading. */
@Composable
fun AlbumsScreen(albums: List<Album>?, limited: Boolean, onRefresh: () -> Unit, onOpenAlbum: (Album) -> Unit) {
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Text(stringResource(R.string.app_name), color = Pal.goldText, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp))
        if (limited) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(10.dp))
                    .background(Pal.surface).padding(start = 14.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the message the remaining width, so Share more keeps its full
                // size at the end of the row.
                Text("Only some photos and videos are shared with the app.", color = Pal.textDim, fontSize = 13.sp,
                    modifier = Modifier.weight(1f))
                BarAction("Share more", onRefresh)
            }
        }
        when {
            // Null and empty are told apart: null while loading, and empty once loading has found
            // nothing.
            albums == null -> Note("Loading…")
            albums.isEmpty() -> Note("No photos or videos")
            else -> LazyVerticalGrid(
                GridCells.Adaptive(150.dp),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Album ids serve as grid keys, so they must all differ. Adaptive(150.dp) fits two
                // columns on a 400dp-wide screen, because (376 + 12) / (150 + 12) rounds down to
                // 2.
                items(albums, key = { it.id }) { a ->
                    Column(Modifier.clip(RoundedCornerShape(10.dp)).clickable { onOpenAlbum(a) }) {
                        // Covers are requested at 400 px whatever the cell's size on screen.
                        Thumb(a.cover, 400, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)))
                        Text(a.name, color = Pal.textMain, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 2.dp, top = 6.dp))
                        Text("${a.count}", color = Pal.textDim, fontSize = 13.sp, modifier = Modifier.padding(start = 2.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun Note(text: String) {
    // fillMaxSize inside the column takes the height left below the title, and the note is centred
    // in that space.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text, color = Pal.textDim, fontSize = 15.sp) }
}

/**
 * One album's grid. A long press starts selecting; while items are selected the bar offers Share
 * and Delete, and the system back clears the selection before it leaves the album.
 */
@Composable
fun AlbumScreen(
    albumName: String,
    items: List<MediaItem>,
    onBack: () -> Unit,
    onOpen: (Int) -> Unit,
    onShare: (List<MediaItem>) -> Unit,
    onDelete: (List<MediaItem>, () -> Unit) -> Unit,
) {
    // The selection holds item ids rather than positions, so it keeps pointing at the same items
    // when the list changes.
    val selected = remember { mutableStateOf(emptySet<Long>()) }
    val selecting = selected.value.isNotEmpty()
    // Back is always consumed here. With a selection it only empties the selection, so the first
    // back stays in the album and the second one leaves.
    BackHandler { if (selecting) selected.value = emptySet() else onBack() }
    // Filtering items, rather than mapping the ids, keeps the grid order and drops ids that are no
    // longer listed. The tests expect shared uris in grid order.
    val picked = items.filter { it.id in selected.value }
    // The cells get the same selected state, so a change a cell makes recomposes the count and the
    // buttons here.
    val cell = AlbumItemContent(items, selected, selecting, onOpen)

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(start = 4.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Text("‹", color = Pal.goldText, fontSize = 30.sp)
            }
            Spacer(Modifier.width(4.dp))
            Text(if (selecting) "${selected.value.size} selected" else albumName, color = Pal.textMain, fontSize = 17.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (selecting) {
                BarAction("Share") { onShare(picked) }
                Spacer(Modifier.width(4.dp))
                // The callback passed along empties the selection. Until the caller runs it, the
                // selection stays, so after a cancelled delete the same items can be deleted
                // again.
                DeleteButton("Delete") { onDelete(picked) { selected.value = emptySet() } }
            }
        }
        // Adaptive(110.dp) with 4dp gaps gives three columns on a 400dp-wide screen: (392 + 4) /
        // (110 + 4) rounds down to 3.
        LazyVerticalGrid(
            GridCells.Adaptive(110.dp),
            contentPadding = PaddingValues(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Ids key the cells, so cell state follows the item rather than its position across
            // reloads. Duplicate ids make the grid throw.
            items(items.size, key = { items[it].id }) { cell(this, it) }
        }
    }
}

/** The item's picture, decoded at about size px and cropped to fill; videos show a frame. */
@Composable
fun Thumb(m: MediaItem, size: Int, modifier: Modifier) {
    // surface2 fills the area until the image is drawn.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current).data(m.uri).size(size).build(),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier.background(Pal.surface2),
    )
}

@Composable
fun VideoBadge(m: MediaItem, modifier: Modifier) {
    // For example, 83 000 ms shows as ▶ 1:23. RoundedCornerShape(50) is a percentage, which gives
    // a pill shape.
    Text("▶ " + Media.duration(m.duration), color = Pal.textMain, fontSize = 11.sp,
        modifier = modifier.clip(RoundedCornerShape(50)).background(Color(0xAA0B0B0D)).padding(horizontal = 6.dp, vertical = 2.dp))
}

@Composable
fun BarAction(label: String, onClick: () -> Unit) = BarButton(label, Pal.goldText, onClick)

@Composable
fun DeleteButton(label: String, onClick: () -> Unit) = BarButton(label, Pal.danger, onClick)

@Composable
private fun BarButton(label: String, color: Color, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple stays inside the rounded shape, and padding comes
    // after it so the padded area takes taps too.
    Text(label, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp))
}
