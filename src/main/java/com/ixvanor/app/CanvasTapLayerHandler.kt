/*
 * Pointer input handler for a single layer: its onTap callback stores that layer's id in
 * editorSelId so the layer becomes selected.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CanvasTapLayerHandler(
    private val layer: LayerInfo,
    private val editorSelId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { editorSelId.value = layer.id })
    }
}
