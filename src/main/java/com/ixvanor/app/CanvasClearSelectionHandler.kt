/*
 * Pointer input handler whose onTap callback sets editorSelId to null, clearing whichever layer
 * was selected.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.d
import androidx.compose.runtime.x
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.e

internal class CanvasClearSelectionHandler(
    private val editorSelId: x<String?>
) : PointerInputEventHandler {
    override suspend fun e.invoke() {
        d(onTap = { editorSelId.V(null) })
    }
}
