/*
 * Lets the user drag a layer across the canvas. The layer becomes selected as soon as the drag
 * starts. Each move is corrected for a horizontal flip, turned through the layer's rotation, and
 * divided by the canvas size. The new position is clamped to 0..1 and stored both on the layer and
 * in the position map. The editor version is then incremented so that dependent state can react.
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

internal class LayerDragHandlerB(
    private val layer: LayerInfo,
    private val editorSelId: MutableState<String?>,
    private val canvasW: Float,
    private val canvasH: Float,
    private val layerXY: SnapshotStateMap<String, Pair<Float, Float>>,
    private val editorVersion: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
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
