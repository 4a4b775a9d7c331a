/*
 * Watches raw pointer events and selects the layer when a press is released close to one of its
 * brush strokes, as judged by nearBrushStroke with the canvas size and density. It loops forever,
 * pairing each new press with the next release.
 */
package com.ixvanor.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Selects the layer when a press is released close to one of its brush strokes.
 */
internal class StrokeNearSelector(
    private val layer: LayerInfo,
    private val canvasW: Float,
    private val canvasH: Float,
    private val editorDensity: Float,
    private val editorSelId: MutableState<String?>,
) {
    suspend fun AwaitPointerEventScope.selectNearStroke() {
        while (true) {
            // New presses are detected in the Initial pass but not consumed, so other handlers
            // still receive them.
            val down = awaitPointerEvent(PointerEventPass.Initial)
            if (!down.changes.any { it.pressed && !it.previousPressed }) continue
            while (true) {
                // The release is checked in the Main pass and consumed only when it is near a
                // stroke, so releases elsewhere pass through unchanged.
                val ev = awaitPointerEvent(PointerEventPass.Main)
                val released = ev.changes.firstOrNull { !it.pressed && it.previousPressed }
                if (released != null) {
                    if (nearBrushStroke(
                            layer,
                            released.position,
                            canvasW,
                            canvasH,
                            editorDensity
                        )
                    ) {
                        editorSelId.value = layer.id
                        released.consume()
                    }
                    // After any release, near or not, the outer loop waits for the next press.
                    break
                }
            }
        }
    }
}
