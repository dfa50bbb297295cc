/*
 * Draws one square cell of a lazy media grid: the item's thumbnail, a badge for videos and, while
 * selection mode is on, a tint plus a round check marker. Selection lives in a shared MutableState
 * set of item ids, and each toggle writes a new set to it, so every reader of that state
 * recomposes. Opening an item is reported back by its position through onOpenItem.
 */
package com.zallevo.codengallery

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The items list and the index given to invoke must match, since an index outside the list throws.
 * selecting is fixed for each instance, so a change of mode needs a new instance.
 */
class AlbumItemContent(
    private val items: List<MediaItem>,
    private val selected: MutableState<Set<Long>>,
    private val selecting: Boolean,
    private val onOpenItem: (Int) -> Unit
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val m = items[index]
        // The click lambdas capture sel at composition time. It stays current because each write
        // recomposes the cell; for example, with {5} and id 5, a long press writes {} and the next
        // composition reads false.
        val sel = m.id in selected.value
        Box(
            Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(6.dp))
                // Long press always toggles selection; a tap toggles only while selecting, otherwise opens the item
                .combinedClickable(onLongClick = {
                    selected.value = if (sel) selected.value - m.id else selected.value + m.id
                }, onClick = {
                    if (selecting) selected.value = if (sel) selected.value - m.id else selected.value + m.id
                    else onOpenItem(index)
                }),
            contentAlignment = Alignment.TopStart
        ) {
            // The thumbnail is the first child, so the badge and overlays that follow draw on top
            // of it.
            Thumb(m, 300, Modifier.fillMaxSize())
            if (m.isVideo) {
                VideoBadge(m, Modifier.align(Alignment.BottomEnd).padding(5.dp))
            }

            // The full-cell tint and border come first, then the corner marker, which sits above
            // the tint.
            if (selecting) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(if (sel) Color(0x66DE6117) else Color(0x33000000))
                        .then(if (sel) Modifier.border(2.dp, Pal.gold, RoundedCornerShape(6.dp)) else Modifier)
                )
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (sel) Pal.gold else Color(0x660B0B0D))
                        .border(1.5.dp, if (sel) Pal.gold else Color(0xCCEFE5DA), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Only selected cells show the check; unselected cells keep an empty ring.
                    if (sel) Text("✓", color = Pal.bg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
