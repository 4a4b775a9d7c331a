/*
 * Pointer input handler that moves one layer by dragging. A drag start selects the layer. Each
 * step divides the offset by the canvas size, clamps the position to 0..1, and stores it in the
 * layer and in layerXY. It then bumps editorVersion.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.f
import androidx.compose.runtime.snapshots.b
import androidx.compose.runtime.v
import androidx.compose.runtime.x
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.e

internal class CanvasDragLayerHandler(
    private val layer: LayerInfo,
    private val editorSelId: x<String?>,
    private val canvasW: Float,
    private val canvasH: Float,
    private val layerXY: b<String, Pair<Float, Float>>,
    private val editorVersion: v
) : PointerInputEventHandler {
    override suspend fun e.invoke() {
        // Example: layer.x 0.5 plus a drag x of 100 on a canvasW of 1000 gives 0.6, and anything
        // past 1 is clamped to 1.
        f(
            onDragStart = { editorSelId.V(layer.id) },
            onDrag = { ch, drag ->
                ch.a()
                // The drag offset packs x into the high 32 bits and y into the low 32 bits
                val nx = (layer.x + Float.fromBits((drag.i() shr 32).toInt()) / canvasW).coerceIn(0f, 1f)
                val ny = (layer.y + Float.fromBits((drag.i() and 0xffffffffL).toInt()) / canvasH).coerceIn(0f, 1f)
                layer.x = nx; layer.y = ny
                layerXY[layer.id] = nx to ny
                editorVersion.V(editorVersion.V() + 1)
            }
        )
    }
}
