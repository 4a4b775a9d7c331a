/*
 * A no-argument callback bound to one frame index. Invoking it flips that frame's selection and
 * then recomputes the onion-skin view from the new selection.
 */
package com.ixvanor.app

import android.widget.ImageView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Toggles selection of this frame and refreshes the onion-skin overlay.
internal class FrameSelectAction(
    private val index: Int,
    private val selectedIndex: MutableIntState,
    private val frameList: SnapshotStateList<AnimFrame>,
    private val onionViewRef: Array<ImageView?>,
    private val onionEnabled: MutableState<Boolean>,
    private val onionAlpha: Float,
    private val holder: FrameHolder,
) : () -> Unit {
    override fun invoke() {
        val cur = selectedIndex.value
        // Tapping the selected frame again clears the selection. For example, with index 2, a
        // value of 2 becomes -1 and any other value becomes 2.
        selectedIndex.value = if (cur == index) -1 else index
        // This runs after the write, so updateOnion sees the new selectedIndex.
        updateOnion(
            frameList,
            onionViewRef,
            onionEnabled,
            selectedIndex,
            onionAlpha,
            holder,
        )
    }
}
