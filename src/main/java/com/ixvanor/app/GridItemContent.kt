/*
 * Draws one lazy grid cell. The string at the given index is shown by StickerButtonContent inside
 * a TextButton. The button's click handler is an AddStickerAction built from the project, the
 * item, and the shared selection, editor and sticker state holders, so clicks can update those
 * states.
 */
package com.ixvanor.app

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GridItemContent(
    private val items: List<String>,
    private val proj: ProjectInfo,
    private val selectedIndex: MutableIntState,
    private val editorSelId: MutableState<String?>,
    private val editorVersion: MutableIntState,
    private val showStickers: MutableState<Boolean>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The handler is rebuilt only when proj or item changes. The state holders are not keys,
        // because they are the same mutable objects across recompositions.
        val addSticker = remember(proj, item) {
            AddStickerAction(
                proj,
                item,
                selectedIndex,
                editorSelId,
                editorVersion,
                showStickers
            )
        }
        TextButton(onClick = addSticker) {
            StickerButtonContent(item, context)
        }
    }
}
