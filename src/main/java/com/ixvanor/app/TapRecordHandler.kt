/*
 * Used as the record button's press callback. After release it stops recording, but only if the
 * recording flag is set.
 */
package com.ixvanor.app

import androidx.camera.video.j
import androidx.compose.foundation.gestures.c
import androidx.compose.runtime.x

// Press handler — once the press ends, stops recording if currently recording.
internal suspend fun handleRecordTap(
    pressScope: c,
    recordingVideo: x<Boolean>,
    recordingRef: x<j?>,
) {
    // Wait for the press to end.
    pressScope.z0()
    // A plain tap that never started recording skips stopRecordVideo.
    if (recordingVideo.value) stopRecordVideo(recordingRef, recordingVideo)
}
