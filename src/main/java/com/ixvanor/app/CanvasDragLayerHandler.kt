/*
 * Pointer input handler that moves one layer by dragging. A drag start selects the layer. Each
 * step divides the offset by the canvas size, clamps the position to 0..1, and stores it in the
 * layer and in layerXY. It then bumps editorVersion.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CanvasDragLayerHandler(
    private val layer: LayerInfo,
    private val editorSelId: MutableState<String?>,
    private val canvasW: Float,
    private val canvasH: Float,
    private val layerXY: SnapshotStateMap<String, Pair<Float, Float>>,
    private val editorVersion: MutableIntState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: layer.x 0.5 plus a drag x of 100 on a canvasW of 1000 gives 0.6, and anything
        // past 1 is clamped to 1.
        detectDragGestures(
            onDragStart = { editorSelId.value = layer.id },
            onDrag = { ch, drag ->
                ch.consume()
                // The drag amount is an Offset; its x and y are the movement in pixels
                val nx = (layer.x + drag.x / canvasW).coerceIn(0f, 1f)
                val ny = (layer.y + drag.y / canvasH).coerceIn(0f, 1f)
                layer.x = nx; layer.y = ny
                layerXY[layer.id] = nx to ny
                editorVersion.intValue = editorVersion.intValue + 1
            }
        )
    }
}
