/*
 * Adds up the horizontal movement of each drag and acts when the drag ends. More than 50 pixels
 * right steps to the next frame, and more than 50 left steps to the previous one. If playback is
 * running, it is paused first, the selection is moved to the frame playback had reached, and all
 * audio is stopped, so the step starts from that frame. After the step, playIndex is set to match
 * selectedIndex.
 */
package com.ixvanor.app

import android.media.MediaPlayer
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Horizontal swipe steps through the frames: pauses playback (and audio) if it
// is running, then moves the selection one frame, wrapping around.
internal class SwipeNavigationHandler(
    private val frameList: SnapshotStateList<AnimFrame>,
    private val playPaused: MutableState<Boolean>,
    private val playIndex: MutableIntState,
    private val selectedIndex: MutableIntState,
    private val audioPlayers: SnapshotStateMap<String, MediaPlayer>,
    private val playedAudios: SnapshotStateList<String>,
    private val previewPlayer: MutableState<MediaPlayer?>,
    private val previewLayerId: MutableState<String?>,
    private val previewTick: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reset at each drag start, so every gesture's total is measured on its own.
        var dragX = 0f
        detectHorizontalDragGestures(
            onDragStart = { _ -> dragX = 0f },
            onDragEnd = {
                if (!frameList.isEmpty()) {
                    // The isEmpty check above keeps the modulo from dividing by zero. A total of
                    // 50 or less either way, such as 30, changes nothing.
                    if (dragX > 50) {
                        if (!playPaused.value) {
                            playPaused.value = true
                            // If playback had reached frame 4, a right swipe then lands on frame
                            // 5.
                            selectedIndex.value = playIndex.value
                            stopAllAudio(audioPlayers, playedAudios, previewPlayer, previewLayerId, previewTick)
                        }
                        // Wraps forward. With 6 frames, index 5 becomes (5 + 1) % 6 = 0.
                        selectedIndex.value = (selectedIndex.value + 1) % frameList.size
                        playIndex.value = selectedIndex.value
                    } else if (dragX < -50) {
                        if (!playPaused.value) {
                            playPaused.value = true
                            selectedIndex.value = playIndex.value
                            stopAllAudio(audioPlayers, playedAudios, previewPlayer, previewLayerId, previewTick)
                        }
                        // Adding the size before the modulo keeps the result non-negative. With 6
                        // frames, index 0 (or no selection, -1) becomes (0 - 1 + 6) % 6 = 5.
                        selectedIndex.value = (selectedIndex.value.coerceAtLeast(0) - 1 + frameList.size) % frameList.size
                        playIndex.value = selectedIndex.value
                    }
                }
            },
            onHorizontalDrag = { change, dx ->
                change.consume()
                dragX += dx
            },
        )
    }
}
