/*
 * Appends the sticker text as a new layer on the currently selected page, selects that layer for
 * editing and hides the sticker picker.
 */
package com.ixvanor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 添加贴纸图层的操作封装类。
 * 负责创建新的 LayerInfo 并添加到 proj.layers 列表。
 */
internal class AddStickerAction(
    private val proj: ProjectInfo,
    private val sticker: String,
    private val selectedIndex: MutableIntState,
    private val editorSelId: MutableState<String?>,
    private val editorVersion: MutableIntState,
    private val showStickers: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        addSticker()
    }

    private fun addSticker() {
        // The position is read before the add, so the new layer is not yet in proj.layers.
        val (nx, ny) = nextLayerSlot(proj)
        // The id is "L" plus the current time in milliseconds, for example L1700000000000.
        proj.layers.add(
            LayerInfo(
                id = "L${System.currentTimeMillis()}", type = "sticker", content = sticker,
                x = nx, y = ny, fontSize = 0.12f, color = "#FFFFFF",
                startFrame = selectedIndex.intValue, endFrame = -1
            )
        )
        // Because add appends, last() is the layer just created. Bumping editorVersion signals
        // editor readers to recompose.
        editorSelId.value = proj.layers.last().id
        editorVersion.intValue++
        showStickers.value = false
    }
}
