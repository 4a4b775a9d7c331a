/*
 * Handles single taps on the camera preview. A tap first clears any frame selection and refreshes
 * the onion overlay. Then, if tap focus is on and a CameraControl is present, it starts autofocus
 * at the tapped point. The tap is always consumed, even when no focus is started.
 */
package com.ixvanor.app

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView
import androidx.camera.core.CameraControl
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class TapFocusListener(
    private val view: ImageView,
    private val selectedIndex: MutableIntState,
    private val frameList: SnapshotStateList<AnimFrame>,
    private val onionViewRef: Array<ImageView?>,
    private val onionEnabled: MutableState<Boolean>,
    private val onionAlpha: Float,
    private val holder: FrameHolder,
    private val tapFocusEnabled: MutableState<Boolean>,
    private val cameraControlState: MutableState<CameraControl?>,
) : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        // 点取景区任意处 → 取消选中并刷新洋葱皮
                        if (selectedIndex.intValue >= 0) {
                            selectedIndex.intValue = -1
                            updateOnion(frameList, onionViewRef, onionEnabled, selectedIndex, onionAlpha, holder)
                        }
                        // 点按对焦，开关关闭时不对焦
                        if (!tapFocusEnabled.value) return true
                        val ctl = cameraControlState.value ?: return true
                        // Tap coordinates are normalised to 0..1 of the view size, so x 540 on a
                        // 1080-wide view gives 0.5; clamping keeps edge taps in range.
                        val fx = (e.x / view.width).coerceIn(0f, 1f)
                        val fy = (e.y / view.height).coerceIn(0f, 1f)
                        // The point uses the same normalised coordinates, and 0.15 is passed as
                        // its size.
                        val pt = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(fx, fy, 0.15f)
                        // FLAG_AF asks CameraX for autofocus only, with no auto-exposure or
                        // white-balance metering.
                        ctl.startFocusAndMetering(
                            FocusMeteringAction.Builder(pt, FocusMeteringAction.FLAG_AF).build()
                        )
                        return true
                    }
                }
