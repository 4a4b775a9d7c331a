/*
 * Used as the record button's press callback. After release it stops recording, but only if the
 * recording flag is set.
 */
package com.ixvanor.app

import androidx.camera.video.Recording
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Press handler — once the press ends, stops recording if currently recording.
internal suspend fun handleRecordTap(
    pressScope: PressGestureScope,
    recordingVideo: MutableState<Boolean>,
    recordingRef: MutableState<Recording?>,
) {
    // Wait for the press to end.
    pressScope.tryAwaitRelease()
    // A plain tap that never started recording skips stopRecordVideo.
    if (recordingVideo.value) stopRecordVideo(recordingRef, recordingVideo)
}
