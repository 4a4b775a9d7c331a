/*
 * Draws one cell of an indexed lazy list of animation frames: a thumbnail box with an index badge,
 * styled by whether its index matches the selected index, and clickable. The fields hold state
 * captured from the enclosing screen, and invoke runs once per item with the list scope and the
 * index. Three values are remembered: the thumbnail state (keyed by frame.id), the thumbnail load
 * effect (keyed by index and layersVersion) and the click handler (keyed by index, onionViewRef and
 * holder).
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvanor.app.ui.theme.BrandOrange

/**
 * Each field goes unchanged into either the effect block or the click handler built below. items
 * is read by position, so every index the list asks for must be within its bounds.
 */
internal class StopMotionItemsIndexedContent(
    val items: List<AnimFrame>,
    val context: Context,
    val onionViewRef: Array<ImageView?>,
    val holder: FrameHolder,
    val layersVersion: MutableIntState,
    val currentProject: MutableState<ProjectInfo?>,
    val selectedIndex: MutableIntState,
    val frameList: SnapshotStateList<AnimFrame>,
    val onionEnabled: MutableState<Boolean>,
    val onionAlpha: Float
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val frame: AnimFrame = items[index]
        // The state is created from frame.thumb only on first composition or when frame.id differs
        // from the remembered key. With the same id, the existing state object is kept even if
        // frame.thumb has since changed.
        val thumbState = remember(frame.id) { mutableStateOf<Bitmap?>(frame.thumb) }
        // The thumbnail is (re)loaded when the index or layersVersion changes.
        LaunchedEffect(index, layersVersion.intValue) {
            loadThumbnail(index, frame, context, currentProject, thumbState)
        }
        // Only index, onionViewRef and holder rebuild the handler. selectedIndex, frameList,
        // onionEnabled and the plain Float onionAlpha are captured once, so a new onionAlpha does
        // not reach a cached handler.
        val onClick = remember(index, onionViewRef, holder) {
            FrameSelectAction(index, selectedIndex, frameList, onionViewRef, onionEnabled, onionAlpha, holder)
        }
        val selected = index == selectedIndex.intValue
        // thumb cell
        Box(
            Modifier
                .width(120.dp)
                .height(88.dp)
                .border(if (selected) 3.dp else 1.dp, if (selected) BrandOrange else Color.Gray)
                .clickable(onClick = onClick)
        ) {
            // If a bitmap is present it fills the cell. Otherwise a filled placeholder with a fixed
            // colour is drawn in its place.
            val thumb = thumbState.value
            if (thumb != null) {
                Image(thumb.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Box(Modifier.fillMaxSize().background(Color(0xFF333333)))
            }
            // index badge: shows index + 1, so index 0 reads "1" and index 9 reads "10".
            Text(
                (index + 1).toString(),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 11.sp
            )
        }
    }
}
