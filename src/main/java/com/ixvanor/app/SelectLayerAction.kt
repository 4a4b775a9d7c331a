/*
 * Selects the given layer for editing and closes the layer panel. As a plain () -> Unit, it can be
 * passed directly as a click callback.
 */
package com.ixvanor.app

import androidx.compose.runtime.MutableState

/**
 * 选择图层操作封装类。
 * 负责设置编辑选中图层 ID 并关闭图层面板。
 */
internal class SelectLayerAction(
    private val layer: LayerInfo,
    private val editorSelId: MutableState<String?>,
    private val showLayerPanel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        select()
    }

    private fun select() {
        editorSelId.value = layer.id
        showLayerPanel.value = false
    }
}
