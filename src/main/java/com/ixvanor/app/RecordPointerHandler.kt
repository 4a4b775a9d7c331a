/*
 * Connects the record button's pointer input to detectTapGestures. A long press calls
 * startRecordVideo and passes through the camera and video-import values this class holds. Every
 * press also goes to handleRecordTap, which waits for release, so recording begun by a long press
 * ends when the finger lifts. A completed tap only sets captureFlag.
 */
package com.ixvanor.app

import android.content.Context
import android.net.Uri
import androidx.camera.core.d
import androidx.camera.video.h
import androidx.camera.video.j
import androidx.camera.video.k
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.u
import androidx.compose.runtime.v
import androidx.compose.runtime.x
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.e
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.c

// Record button: a long press starts video recording, releasing the press
// stops it, and a plain tap raises captureFlag.
internal class RecordPointerHandler(
    private val recordingVideo: x<Boolean>,
    private val context: Context,
    private val scope: c,
    private val isFront: x<Boolean>,
    private val cameraControl: x<d?>,
    private val videoCaptureRef: x<k<h>?>,
    private val recordingRef: x<j?>,
    private val recordSec: u,
    private val videoImportUri: x<Uri?>,
    private val videoImportInfo: x<VideoInfo?>,
    private val videoImportName: x<String>,
    private val videoStartSec: x<String>,
    private val videoEndSec: x<String>,
    private val videoFps: v,
    private val videoKeepAudio: x<Boolean>,
    private val videoImportError: x<String?>,
    private val showVideoImportDialog: x<Boolean>,
    private val captureFlag: AtomicBoolean,
) : PointerInputEventHandler {
    /**
     * detectTapGestures runs onPress as soon as a press begins, alongside detection of a tap or
     * long press. As a result, handleRecordTap is already waiting on the release whenever a long
     * press starts recording.
     */
    override suspend fun e.invoke() {
        detectTapGestures(
            onLongPress = { _ ->
                if (!recordingVideo.value) {
                    // The recording-flag guard keeps a long press from starting a second recording
                    // while one is running.
                    startRecordVideo(
                        context,
                        scope,
                        recordingVideo,
                        isFront,
                        cameraControl,
                        videoCaptureRef,
                        recordingRef,
                        recordSec,
                        videoImportUri,
                        videoImportInfo,
                        videoImportName,
                        videoStartSec,
                        videoEndSec,
                        videoFps,
                        videoKeepAudio,
                        videoImportError,
                        showVideoImportDialog,
                    )
                }
            },
            onPress = { _ ->
                handleRecordTap(this, recordingVideo, recordingRef)
            },
            onTap = { _ -> captureFlag.set(true) },
        )
    }
}
