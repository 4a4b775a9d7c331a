/*
 * Pointer input handler for a single layer: its onTap callback stores that layer's id in
 * editorSelId so the layer becomes selected.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.d
import androidx.compose.runtime.x
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.e

internal class CanvasTapLayerHandler(
    private val layer: LayerInfo,
    private val editorSelId: x<String?>
) : PointerInputEventHandler {
    override suspend fun e.invoke() {
        d(onTap = { editorSelId.V(layer.id) })
    }
}
