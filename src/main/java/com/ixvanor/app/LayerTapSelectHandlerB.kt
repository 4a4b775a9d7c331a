/*
 * Selects this layer when a tap finishes on it, storing its id as the editor's current selection.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LayerTapSelectHandlerB(
    private val layer: LayerInfo,
    private val editorSelId: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { editorSelId.value = layer.id }
    }
}
