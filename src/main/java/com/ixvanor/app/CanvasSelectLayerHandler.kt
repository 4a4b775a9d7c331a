/*
 * Pointer input handler bound to one layer: its onTap callback writes that layer's id into
 * editorSelId, making it the selected layer.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.d
import androidx.compose.runtime.x
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.e

internal class CanvasSelectLayerHandler(
    private val layer: LayerInfo,
    private val editorSelId: x<String?>
) : PointerInputEventHandler {
    override suspend fun e.invoke() {
        d(onTap = { editorSelId.V(layer.id) })
    }
}
