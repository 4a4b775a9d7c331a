/*
 * Makes a tap on a layer select it by writing the layer's id into the shared editor selection.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LayerTapSelectHandler(
    private val layer: LayerInfo,
    private val editorSelId: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Any completed tap inside this pointer-input area selects the layer.
        detectTapGestures { editorSelId.value = layer.id }
    }
}
