/*
 * Connects the record button's pointer input to detectTapGestures. A long press calls
 * startRecordVideo and passes through the camera and video-import values this class holds. Every
 * press also goes to handleRecordTap, which waits for release, so recording begun by a long press
 * ends when the finger lifts. A completed tap only sets captureFlag.
 */
package com.ixvanor.app

import android.content.Context
import android.net.Uri
import androidx.camera.core.CameraControl
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

// Record button: a long press starts video recording, releasing the press
// stops it, and a plain tap raises captureFlag.
internal class RecordPointerHandler(
    private val recordingVideo: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val isFront: MutableState<Boolean>,
    private val cameraControl: MutableState<CameraControl?>,
    private val videoCaptureRef: MutableState<VideoCapture<Recorder>?>,
    private val recordingRef: MutableState<Recording?>,
    private val recordSec: MutableLongState,
    private val videoImportUri: MutableState<Uri?>,
    private val videoImportInfo: MutableState<VideoInfo?>,
    private val videoImportName: MutableState<String>,
    private val videoStartSec: MutableState<String>,
    private val videoEndSec: MutableState<String>,
    private val videoFps: MutableIntState,
    private val videoKeepAudio: MutableState<Boolean>,
    private val videoImportError: MutableState<String?>,
    private val showVideoImportDialog: MutableState<Boolean>,
    private val captureFlag: AtomicBoolean,
) : PointerInputEventHandler {
    /**
     * detectTapGestures runs onPress as soon as a press begins, alongside detection of a tap or
     * long press. As a result, handleRecordTap is already waiting on the release whenever a long
     * press starts recording.
     */
    override suspend fun PointerInputScope.invoke() {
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
