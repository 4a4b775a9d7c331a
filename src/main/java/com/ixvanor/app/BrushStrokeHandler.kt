/*
 * Builds a freehand stroke from a drag, storing every point as a fraction of canvas width and
 * height clamped to 0..1. The stroke in progress lives in a shared state holder that other code
 * can draw from. The stroke reaches the layer's stroke list, and the editor version rises, only
 * when the drag ends. A cancelled drag discards the stroke and leaves the layer untouched.
 */
package com.ixvanor.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Records a brush stroke in normalized canvas coordinates and adds it to the
 * layer when the drag ends with at least two points.
 */
internal class BrushStrokeHandler(
    private val canvasW: Float,
    private val canvasH: Float,
    private val brushColor: MutableState<String>,
    private val brushWidth: MutableState<Float>,
    private val pendingStroke: MutableState<BrushStroke?>,
    private val strokeTick: MutableIntState,
    private val layer: LayerInfo,
    private val editorVersion: MutableIntState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                val nx = (offset.x / canvasW).coerceIn(0f, 1f)
                val ny = (offset.y / canvasH).coerceIn(0f, 1f)
                pendingStroke.value =
                    BrushStroke(
                        brushColor.value,
                        brushWidth.value,
                        false,
                        mutableListOf(Pair(nx, ny)),
                    )
                strokeTick.intValue = strokeTick.intValue + 1
            },
            onDragEnd = {
                val stroke = pendingStroke.value
                if (stroke != null && stroke.points.size >= 2) {
                    // A drag that produced no move events holds only its start point, so such
                    // strokes are dropped.
                    layer.strokes.add(stroke)
                }
                pendingStroke.value = null
                strokeTick.intValue = strokeTick.intValue + 1
                editorVersion.intValue = editorVersion.intValue + 1
            },
            onDragCancel = {
                pendingStroke.value = null
                strokeTick.intValue = strokeTick.intValue + 1
            },
        ) { change, _ ->
            change.consume()
            // A touch at (150, 40) on a 300 by 200 canvas is stored as (0.5, 0.2); positions past
            // the canvas edge land on that edge.
            val nx = (change.position.x / canvasW).coerceIn(0f, 1f)
            val ny = (change.position.y / canvasH).coerceIn(0f, 1f)
            // The list is mutated in place, so the state value itself does not change; the tick
            // increment below is what signals the new point.
            pendingStroke.value?.points?.add(Pair(nx, ny))
            strokeTick.intValue = strokeTick.intValue + 1
        }
    }
}
