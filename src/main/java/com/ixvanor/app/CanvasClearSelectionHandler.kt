/*
 * Pointer input handler whose onTap callback sets editorSelId to null, clearing whichever layer
 * was selected.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CanvasClearSelectionHandler(
    private val editorSelId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { editorSelId.value = null })
    }
}
