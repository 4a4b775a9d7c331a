/*
 * Moves a layer while it is dragged, turning each pixel delta into a change of the layer's
 * position measured as a fraction of the canvas size. The delta is mirrored for a horizontally
 * flipped layer and rotated by the layer's angle. The result is written to the layer, to the
 * shared position map keyed by layer id, and to a bumped editor version counter.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pointer-input drag handler for layer gestures (rotation-aware): the drag
 * delta is mirrored and rotated into the layer's frame before it moves the
 * layer's normalized position.
 */
internal class LayerDragHandler(
    private val layer: LayerInfo,
    private val editorSelId: MutableState<String?>,
    private val canvasW: Float,
    private val canvasH: Float,
    private val layerXY: SnapshotStateMap<String, Pair<Float, Float>>,
    private val editorVersion: MutableIntState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // With rotate 90 and no flip, a drag of (10, 0) gives rdx about 0 and rdy 10, so on a
        // canvas 200 tall y grows by 0.05, then is clamped to 0..1.
        detectDragGestures(
            onDragStart = { editorSelId.value = layer.id },
            onDrag = { change, dragAmount ->
                change.consume()
                val dx = if (layer.flipH) -dragAmount.x else dragAmount.x
                val rad = Math.toRadians(layer.rotate.toDouble())
                val cosA = cos(rad)
                val sinA = sin(rad)
                val rdx = (dx * cosA - dragAmount.y * sinA).toFloat()
                val rdy = (dx * sinA + dragAmount.y * cosA).toFloat()
                val newX = (layer.x + rdx / canvasW).coerceIn(0f, 1f)
                val newY = (layer.y + rdy / canvasH).coerceIn(0f, 1f)
                layer.x = newX
                layer.y = newY
                layerXY[layer.id] = Pair(newX, newY)
                editorVersion.intValue = editorVersion.intValue + 1
            },
        )
    }
}
