/*
 * Handles pinch-to-zoom for a CameraX camera. Each scale step multiplies the stored zoom ratio,
 * applies it to the camera and writes it back, so steps build on each other.
 */
package com.ixvanor.app

import android.view.ScaleGestureDetector
import androidx.camera.core.CameraControl
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ZoomScaleListener(
    private val cameraControlState: MutableState<CameraControl?>,
    private val zoomText: MutableFloatState,
    private val zoomMin: MutableFloatState,
    private val zoomMax: MutableFloatState,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    override fun onScale(d: ScaleGestureDetector): Boolean {
                        // Without a camera control the gesture is not consumed and the zoom is
                        // left unchanged.
                        val ctl = cameraControlState.value ?: return false
                        // For example, ratio 2.0 and factor 1.5 give 3.0, which is clamped to 2.5
                        // when zoomMax is 2.5.
                        val nz = (zoomText.floatValue * d.scaleFactor)
                            .coerceIn(zoomMin.floatValue, zoomMax.floatValue)
                        ctl.setZoomRatio(nz)
                        zoomText.floatValue = nz
                        return true
                    }
                }
