/*
 * Runs the layer gesture logic for the canvas body. Each time Compose starts this pointer-input
 * block, it builds a new StrokeNearSelector from the layer, the canvas size, the density and
 * the shared selection.
 */
package com.ixvanor.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 画布主体指针输入处理器。
 * 在 awaitPointerEventScope 中运行 [StrokeNearSelector] 处理图层手势。
 */
internal class CanvasBodyPointerHandler(
    private val layerInfo: LayerInfo,
    private val canvasW: Float,
    private val canvasH: Float,
    private val editorDensity: Float,
    private val editorSelId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The handler does its work inside awaitPointerEventScope, so it receives the raw pointer
        // events one at a time.
        awaitPointerEventScope {
            with(StrokeNearSelector(layerInfo, canvasW, canvasH, editorDensity, editorSelId)) { selectNearStroke() }
        }
    }
}
