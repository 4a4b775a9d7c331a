/*
 * Pointer input handler bound to one layer: its onTap callback writes that layer's id into
 * editorSelId, making it the selected layer.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CanvasSelectLayerHandler(
    private val layer: LayerInfo,
    private val editorSelId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { editorSelId.value = layer.id })
    }
}
