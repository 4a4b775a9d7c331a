/*
 * The shooting screen of one project. ShootState holds every state holder the screen's parts
 * share, remembered once per screen: the frame list and selection, the onion skin, the camera,
 * the busy overlay, playback, audio, video, the layer editor, export and sharing. The screen finds
 * the project, loads its frames behind the busy overlay, streams the camera into the live preview
 * (capturing the next frame on a tap of the record button) and shows the frames in a strip. The
 * top-level helpers below keep frame files, onion skin, thumbnails, audio players and video
 * recording in step with that state.
 */
package com.ixvanor.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.GestureDetector
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import com.ixvanor.app.ui.theme.BrandOrange

/** 视频导入对话框的默认帧率（再不超过视频自身的帧率）。 */
private const val VIDEO_IMPORT_FPS = 12

/** Every state holder of the shoot screen; the screen's parts and handlers share these objects. */
internal class ShootState(val projectId: String) {
    /**
     * Stays null until the project lookup in StopMotionShootScreen succeeds; captureFrame returns
     * without saving while it is null.
     */
    val currentProject = mutableStateOf<ProjectInfo?>(null)
    val frameList = mutableStateListOf<AnimFrame>()
    /**
     * -1 means no frame is selected; updateOnion then falls back to the last frame, and any other
     * out-of-range value is treated the same way.
     */
    val selectedIndex = mutableIntStateOf(-1)
    /**
     * A one-slot array, filled by CameraPreview's view factory, lets the non-composable helpers
     * reach the onion ImageView; updateOnion skips the view while the slot is still null.
     */
    val onionViewRef = arrayOfNulls<ImageView>(1)
    val onionEnabled = mutableStateOf(true)
    /**
     * A fixed alpha, not state; updateOnion reapplies it to the onion view on every call.
     */
    val onionAlpha = 0.4f
    val holder = FrameHolder()
    val layersVersion = mutableIntStateOf(0)

    // 加载与忙碌遮罩
    val loadProgressCounter = AtomicInteger(0)
    /**
     * Starts true, so the first busy overlay shows the loaded-frame count instead of
     * busyProgCounter.
     */
    val loadingActive = mutableStateOf(true)
    val userCancelLoading = mutableStateOf(false)
    val busyMsg = mutableStateOf<String?>(null)
    /**
     * While this is null, BusyOverlay shows no cancel button.
     */
    val busyCancelAction = mutableStateOf<(() -> Unit)?>(null)
    val busyProgActive = mutableStateOf(false)
    /**
     * Workers advance this atomically; showBusy resets it to 0, and BusyOverlay polls it every 100
     * ms while loadingActive is false.
     */
    val busyProgCounter = AtomicInteger(0)
    /**
     * With a total of 0, the overlay shows a spinner instead of a progress bar until a total is
     * set.
     */
    val busyProgTotal = mutableIntStateOf(0)
    val busyProgLabel = mutableStateOf("")
    val cancelFlag = AtomicBoolean(false)

    // 相机
    val previewViewRef = arrayOfNulls<ImageView>(1)
    /**
     * Key of the camera DisposableEffect: flipping it stops the stream, clears videoCaptureRef and
     * restarts with the other lens.
     */
    val isFront = mutableStateOf(false)
    /**
     * Set when the camera reports ready and again when recording rebinds the camera; the tap-focus
     * and pinch-zoom listeners read it from here.
     */
    val cameraControlState = mutableStateOf<CameraControl?>(null)
    /**
     * Zoom ratio shown in the toolbar; it, zoomMin and zoomMax stay at 1 until the camera's zoom
     * state is available.
     */
    val zoomText = mutableFloatStateOf(1f)
    val zoomMin = mutableFloatStateOf(1f)
    val zoomMax = mutableFloatStateOf(1f)
    val tapFocusEnabled = mutableStateOf(true)
    /**
     * Set by a tap on the record button and cleared by compareAndSet in the frame callback, so one
     * tap saves at most one frame, taken from the next frame that arrives.
     */
    val captureFlag = AtomicBoolean(false)

    // 播放
    val playPaused = mutableStateOf(true)
    /**
     * Handed to the swipe handler together with playPaused and selectedIndex.
     */
    val playIndex = mutableIntStateOf(0)
    // 帧编辑对话框："delete" / "deleteRange" / "copyRange"，null 为关闭
    val frameDialog = mutableStateOf<String?>(null)

    // 音频图层
    val audioPlayers: SnapshotStateMap<String, MediaPlayer> = mutableStateMapOf()
    val playedAudios: SnapshotStateList<String> = mutableStateListOf()
    /**
     * At most one preview player at a time; stopPreviewAudio releases it and clears
     * previewLayerId.
     */
    val previewPlayer = mutableStateOf<MediaPlayer?>(null)
    val previewLayerId = mutableStateOf<String?>(null)
    /**
     * Incremented on every stopPreviewAudio call, so code observing it sees each stop even when
     * the other values were already null.
     */
    val previewTick = mutableIntStateOf(0)

    // 录像与视频导入
    val recordingVideo = mutableStateOf(false)
    /**
     * Null means the next recording must rebind the camera with a new VideoCapture; the camera
     * effect clears it on every restart.
     */
    val videoCaptureRef = mutableStateOf<VideoCapture<Recorder>?>(null)
    val recordingRef = mutableStateOf<Recording?>(null)
    /**
     * Seconds shown on the record button, counted by the coroutine that startRecordVideo launches.
     */
    val recordSec = mutableLongStateOf(0L)
    val videoImportUri = mutableStateOf<Uri?>(null)
    val videoImportInfo = mutableStateOf<VideoInfo?>(null)
    val videoImportName = mutableStateOf("")
    /**
     * Start and end are kept as text-field strings; openVideoImport resets start to "0" and leaves
     * end empty when the video can't be probed.
     */
    val videoStartSec = mutableStateOf("0")
    val videoEndSec = mutableStateOf("")
    /**
     * openVideoImport lowers this to the video's own frame rate when that is smaller.
     */
    val videoFps = mutableIntStateOf(VIDEO_IMPORT_FPS)
    val videoKeepAudio = mutableStateOf(true)
    val videoImportError = mutableStateOf<String?>(null)
    val showVideoImportDialog = mutableStateOf(false)

    // 图层编辑器
    val editorOpen = mutableStateOf(false)
    val editorSelId = mutableStateOf<String?>(null)
    val editorVersion = mutableIntStateOf(0)
    val showStickers = mutableStateOf(false)
    val showLayerPanel = mutableStateOf(false)
    val showSavePrompt = mutableStateOf(false)
    val layerXY: SnapshotStateMap<String, Pair<Float, Float>> = mutableStateMapOf()
    val pendingStroke = mutableStateOf<BrushStroke?>(null)
    val strokeTick = mutableIntStateOf(0)
    /**
     * The brush colour is stored as a hex string.
     */
    val brushColor = mutableStateOf("#F44336")
    val brushWidth = mutableStateOf(0.01f)

    // 导出、打包分享、内网共享
    val exporting = mutableStateOf(false)
    val exportResult = mutableStateOf<Pair<String, Uri?>?>(null)
    val exportFailed = mutableStateOf<String?>(null)
    val zipping = mutableStateOf(false)
    val zipCancel = mutableStateOf(false)
    val lanRunning = mutableStateOf(false)
    val lanServer = mutableStateOf<LanFileServer?>(null)
    val lanBeacon = mutableStateOf<BeaconHandle?>(null)

    /** 打开忙碌遮罩：进度从 0 起（total 为 0 时由工作中途给出），cancel 为取消按钮的动作。 */
    fun showBusy(msg: String, progress: Boolean, total: Int = 0, cancel: (() -> Unit)? = null) {
        // The counters and label are reset before busyMsg is set; BusyOverlay returns early while
        // busyMsg is null, so it first appears with values that are already reset.
        busyProgCounter.set(0); busyProgTotal.intValue = total; busyProgLabel.value = ""
        busyProgActive.value = progress; busyCancelAction.value = cancel; busyMsg.value = msg
    }

    /** 关闭忙碌遮罩。 */
    fun hideBusy() { busyMsg.value = null; busyCancelAction.value = null; busyProgActive.value = false }
}

/**
 * Builds the screen from the shared ShootState: it looks up the project and loads its frames, runs
 * the camera stream, and stacks the toolbars, preview, strip, record button, dialogs and busy
 * overlay.
 */
@Composable
fun StopMotionShootScreen(projectId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on projectId, so a different project gets a fresh ShootState while recompositions keep
    // the same one.
    val st = remember(projectId) { ShootState(projectId) }

    // 找到项目并在 IO 线程只读元数据建帧表；取消按钮置 userCancelLoading 再取消该协程
    LaunchedEffect(projectId) {
        // Project listing reads storage, so it runs on Dispatchers.IO; the first project whose id
        // matches wins.
        val p = withContext(Dispatchers.IO) { listProjects(context).firstOrNull { it.id == projectId } }
        // An unknown id shows a toast and leaves the screen before any state is filled in.
        if (p == null) {
            Toast.makeText(context, "项目不存在", Toast.LENGTH_SHORT).show()
            onBack(); return@LaunchedEffect
        }
        st.currentProject.value = p
        // The project is handed to loadFramesJob inside a mutable reference cell rather than as a
        // plain value.
        val proj = Ref.ObjectRef<ProjectInfo>().apply { element = p }
        // The message is set before the job starts so the overlay covers the screen at once;
        // because loadingActive starts true, it shows the loaded-frame count.
        st.busyMsg.value = "正在加载帧…"
        // A child of the effect's coroutine, so it is cancelled when the effect ends and can also
        // be cancelled on its own by the overlay's button.
        val job = launch {
            loadFramesJob(st.frameList, onBack, context, proj, st.loadProgressCounter, st.loadingActive,
                st.selectedIndex, st.onionViewRef, st.onionEnabled, st.onionAlpha, st.holder,
                st.busyCancelAction, st.busyMsg, st.userCancelLoading)
        }
        // Installed after launch because it needs the job; userCancelLoading is set before
        // cancelling, so the flag is already true when the job is cancelled.
        st.busyCancelAction.value = { st.userCancelLoading.value = true; job.cancel() }
    }

    // Starts the camera stream here; the preview ImageView it feeds is created later by
    // CameraPreview.
    CameraStreamEffect(st, context)

    Box(Modifier.fillMaxSize().background(Color(0xFF1E1E1E))) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("back"), content = ScanScreenSlots.backIcon)
                Text(st.currentProject.value?.name ?: "", color = Color.White, fontSize = 16.sp)
            }
            // 各功能的按钮：帧编辑与播放、图层、音频与视频、导出与分享
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                CameraToggles(st)
                FrameTools(st)
                LayerTools(st)
                AudioTools(st)
                ShareTools(st)
            }
            // Remembered once; it holds the state objects themselves, so it always reads current
            // values without being rebuilt.
            val swipe = remember {
                SwipeNavigationHandler(st.frameList, st.playPaused, st.playIndex, st.selectedIndex, st.audioPlayers,
                    st.playedAudios, st.previewPlayer, st.previewLayerId, st.previewTick)
            }
            // weight(1f) gives the preview whatever height the toolbars, strip and record row
            // leave; the swipe input covers both live preview and playback.
            Box(Modifier.fillMaxWidth().weight(1f).pointerInput(Unit, swipe).testTag("preview-box")) {
                CameraPreview(st)
                // Composed after CameraPreview, so it is drawn on top of it.
                PlaybackView(st)
            }
            FrameStrip(st, context)
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                RecordButton(st, context, scope)
            }
        }
        // The dialogs and overlay sit outside the Column, so they draw over the whole screen;
        // BusyOverlay comes last and covers the dialogs too.
        FrameDialogs(st)
        LayerEditor(st)
        AudioDialogs(st)
        ShareDialogs(st)
        BusyOverlay(st)
    }
}

/** 取景：startFrameStream 随页面启动、随换镜头重启，跟随 Activity 暂停 / 恢复，离开时 stopFrameStream。 */
@Composable
private fun CameraStreamEffect(st: ShootState, context: Context) {
    // Lifecycle owner whose pause and resume events drive the stream in the second effect.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Reruns whenever the lens changes; onDispose stops the old stream before the new one starts.
    DisposableEffect(st.isFront.value) {
        // Clears the global frameStreamDisabled flag before every start.
        frameStreamDisabled = false
        // 重启取景会解绑全部用例，下次录像重新绑定 VideoCapture
        st.videoCaptureRef.value = null
        val selector = if (st.isFront.value) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // The ImageView and the frame list are updated through the main executor; liveBmp is
        // written directly in the callback.
        val main = ContextCompat.getMainExecutor(context)
        // onFrame's last three arguments are ignored; only the bitmap is used.
        startFrameStream(context, selector, onFrame = { bmp, _, _, _ ->
            st.holder.liveBmp = bmp
            main.execute {
                // Writes nothing while CameraPreview has not yet stored its view.
                st.previewViewRef[0]?.setImageBitmap(bmp)
                // 拍摄键点按后收到的下一帧存为新帧
                if (st.captureFlag.compareAndSet(true, false)) captureFrame(context, st, bmp)
            }
        }, onCameraReady = { cam ->
            st.cameraControlState.value = cam.cameraControl
            cam.cameraInfo.zoomState.value?.let {
                // If the zoom state is not yet available, the zoom values stay at their defaults.
                st.zoomMin.floatValue = it.minZoomRatio; st.zoomMax.floatValue = it.maxZoomRatio
                st.zoomText.floatValue = it.zoomRatio
            }
        })
        // Stops the stream when the screen leaves and before each lens switch.
        onDispose { stopFrameStream() }
    }
    // Pauses the stream on ON_PAUSE and resumes it on ON_RESUME; the observer is removed when the
    // screen leaves.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE) pauseFrameStream()
            if (e == Lifecycle.Event.ON_RESUME) resumeFrameStream()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
}

/** 把一帧存为 frame_N / thumb_N（N = 当前帧数，缩略图 160x90）并追加到帧表；存不下时返回 false。 */
internal fun appendFrame(ctx: Context, st: ShootState, proj: ProjectInfo, bmp: Bitmap): Boolean {
    // The new frame takes the next index, e.g. with 5 frames it is saved under frameName(5) and
    // thumbName(5).
    val index = st.frameList.size
    // If the full frame can't be saved, nothing is added and the caller gets false.
    val file = saveFrameBitmap(ctx, proj.id, index, bmp) ?: return false
    // Always scaled to exactly 160x90, whatever the frame's aspect ratio.
    val thumb = Bitmap.createScaledBitmap(bmp, 160, 90, true)
    // A failed thumbnail write is ignored; the frame is still added and keeps the in-memory
    // thumbnail.
    runCatching { FileOutputStream(File(file.parentFile, thumbName(index))).use { thumb.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
    // nanoTime gives the id that FrameStrip uses as its LazyRow key.
    st.frameList.add(AnimFrame(System.nanoTime(), null, thumb, file))
    return true
}

/** 拍下的一帧：追加为新帧，保存帧数并刷新洋葱皮。 */
internal fun captureFrame(ctx: Context, st: ShootState, bmp: Bitmap) {
    val proj = st.currentProject.value ?: return
    // Stops here if saving failed, so frameCount and the onion skin stay unchanged.
    if (!appendFrame(ctx, st, proj, bmp)) return
    // frameCount follows the list size and is written to the project metadata after every capture.
    proj.frameCount = st.frameList.size
    saveProjectMeta(ctx, proj)
    // Refreshes the onion skin so it shows the new last frame when nothing is selected.
    updateOnion(st.frameList, st.onionViewRef, st.onionEnabled, st.selectedIndex, st.onionAlpha, st.holder)
}

@Composable
private fun RowScope.CameraToggles(st: ShootState) {
    // Zoom is shown with one decimal, e.g. a ratio of 2 reads "2.0x".
    Text("%.1fx".format(st.zoomText.floatValue), color = Color.White, fontSize = 12.sp)
    // The overlay is updated in the same click, so turning it off clears the onion image at once.
    TextButton(onClick = {
        st.onionEnabled.value = !st.onionEnabled.value
        updateOnion(st.frameList, st.onionViewRef, st.onionEnabled, st.selectedIndex, st.onionAlpha, st.holder)
    }) { Text(if (st.onionEnabled.value) "洋葱皮:开" else "洋葱皮:关", color = Color.White) }
    TextButton(onClick = { st.tapFocusEnabled.value = !st.tapFocusEnabled.value }) {
        Text(if (st.tapFocusEnabled.value) "点按对焦:开" else "点按对焦:关", color = Color.White)
    }
    // Switching lens only flips isFront; CameraStreamEffect restarts the stream in response.
    TextButton(onClick = { st.isFront.value = !st.isFront.value }) { Text(if (st.isFront.value) "前置" else "后置", color = Color.White) }
}

/** 实时取景 ImageView 与其上的洋葱皮 ImageView；触摸交给点按对焦与双指缩放。 */
@Composable
private fun CameraPreview(st: ShootState) {
    // The factory runs once per view instance and stores both ImageViews in the shared refs, which
    // the frame callback and updateOnion use.
    AndroidView(modifier = Modifier.fillMaxSize().testTag("preview"), factory = { c ->
        val preview = ImageView(c).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(android.graphics.Color.BLACK) }
        val onion = ImageView(c).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        st.previewViewRef[0] = preview
        st.onionViewRef[0] = onion
        val tap = GestureDetector(c, TapFocusListener(preview, st.selectedIndex, st.frameList, st.onionViewRef,
            st.onionEnabled, st.onionAlpha, st.holder, st.tapFocusEnabled, st.cameraControlState))
        val pinch = ScaleGestureDetector(c, ZoomScaleListener(st.cameraControlState, st.zoomText, st.zoomMin, st.zoomMax))
        preview.setOnTouchListener { _, ev -> pinch.onTouchEvent(ev); tap.onTouchEvent(ev); true }
        updateOnion(st.frameList, st.onionViewRef, st.onionEnabled, st.selectedIndex, st.onionAlpha, st.holder)
        FrameLayout(c).apply {
            // -1 is MATCH_PARENT; the onion view is added second, so it sits on top of the live
            // preview.
            addView(preview, FrameLayout.LayoutParams(-1, -1))
            addView(onion, FrameLayout.LayoutParams(-1, -1))
        }
    })
}

/** 帧条：每格是 StopMotionItemsIndexedContent；首个可见下标交给 TrimThumbsCollector 释放远处缩略图。 */
@Composable
private fun FrameStrip(st: ShootState, context: Context) {
    val stripState = rememberLazyListState()
    val cell = remember { StopMotionItemsIndexedContent(st.frameList, context, st.onionViewRef, st.holder, st.layersVersion,
        st.currentProject, st.selectedIndex, st.frameList, st.onionEnabled, st.onionAlpha) }
    LaunchedEffect(stripState) {
        // Emits only when the first visible index changes, so thumbnails are trimmed while
        // scrolling, not on every frame.
        snapshotFlow { stripState.firstVisibleItemIndex }.collect(TrimThumbsCollector(st.frameList))
    }
    LazyRow(state = stripState, modifier = Modifier.fillMaxWidth().height(96.dp).testTag("strip"),
        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Keyed by frame id, so cells keep their identity when frames are inserted or removed.
        itemsIndexed(st.frameList, key = { _, f -> f.id }) { index, _ -> cell(this, index) }
    }
}

/** 拍摄键：点按拍一帧，长按录像（松手停止），录像时显示秒数。 */
@Composable
private fun RecordButton(st: ShootState, context: Context, scope: CoroutineScope) {
    // Remembered once and given the state objects, so the pointer handler is not rebuilt on
    // recomposition.
    val handler = remember {
        RecordPointerHandler(st.recordingVideo, context, scope, st.isFront, st.cameraControlState, st.videoCaptureRef,
            st.recordingRef, st.recordSec, st.videoImportUri, st.videoImportInfo, st.videoImportName, st.videoStartSec,
            st.videoEndSec, st.videoFps, st.videoKeepAudio, st.videoImportError, st.showVideoImportDialog, st.captureFlag)
    }
    // Turns red while recording, and the label switches to the elapsed seconds.
    Box(Modifier.size(64.dp).background(if (st.recordingVideo.value) Color.Red else BrandOrange, CircleShape)
        .pointerInput(Unit, handler).testTag("record"), contentAlignment = Alignment.Center) {
        Text(if (st.recordingVideo.value) "${st.recordSec.longValue}s" else "拍摄", color = Color.White, fontSize = 13.sp)
    }
}

/** 忙碌遮罩：提示、加载帧数或进度条，以及可选的取消按钮。 */
@Composable
private fun BoxScope.BusyOverlay(st: ShootState) {
    // Returns early with no message, so the overlay exists only while showBusy or the loader has
    // set a message.
    val msg = st.busyMsg.value ?: return
    // 计数器在工作线程更新，这里每 100 ms 读一次
    var shown by remember { mutableIntStateOf(0) }
    // Restarts the 100 ms poll whenever the message changes; the loop ends when the overlay leaves
    // composition.
    LaunchedEffect(msg) {
        while (true) {
            // Shows the frame-load counter during loading and the generic progress counter
            // otherwise.
            shown = if (st.loadingActive.value) st.loadProgressCounter.get() else st.busyProgCounter.get()
            delay(100)
        }
    }
    Box(Modifier.matchParentSize().background(Color(0xAA000000)).pointerInput(Unit) { }, contentAlignment = Alignment.Center) {
        Column(Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(20.dp).width(240.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(msg, fontSize = 15.sp)
            Spacer(Modifier.height(10.dp))
            // A bar appears only when progress was requested and a total is known, e.g. 30 of 120
            // draws a quarter-full bar.
            if (st.busyProgActive.value && st.busyProgTotal.intValue > 0) {
                LinearProgressIndicator(progress = { shown.toFloat() / st.busyProgTotal.intValue }, modifier = Modifier.fillMaxWidth())
                // A non-blank label replaces the default "done / total" text.
                Text(st.busyProgLabel.value.ifBlank { "$shown / ${st.busyProgTotal.intValue}" }, fontSize = 12.sp)
            } else {
                CircularProgressIndicator(color = BrandOrange)
                // During loading, the count is compared against the project's saved frameCount.
                if (st.loadingActive.value) Text("已加载 $shown / ${st.currentProject.value?.frameCount ?: 0} 帧", fontSize = 12.sp)
            }
            // The cancel button runs whatever action showBusy or the loader installed.
            st.busyCancelAction.value?.let { cancel -> Button(onClick = cancel) { Text("取消") } }
        }
    }
}

/** 洋葱皮：开启时在 onionViewRef[0] 半透明叠加选中帧，未选中时叠加最后一帧；关闭或无帧时清空。 */
internal fun updateOnion(
    frameList: SnapshotStateList<AnimFrame>, onionViewRef: Array<ImageView?>, onionEnabled: MutableState<Boolean>,
    selectedIndex: MutableIntState, onionAlpha: Float, holder: FrameHolder,
) {
    // With no valid selection the last frame is used, e.g. selectedIndex -1 with 5 frames gives 4;
    // an empty list gives -1 and no bitmap.
    val idx = if (selectedIndex.intValue in frameList.indices) selectedIndex.intValue else frameList.lastIndex
    val bmp = if (onionEnabled.value && idx >= 0) ensureFrameBitmap(frameList[idx]) else null
    // holder.onionBmp is updated even when the onion view doesn't exist yet.
    holder.onionBmp = bmp
    // The view is skipped until CameraPreview has created it.
    onionViewRef[0]?.apply { setImageBitmap(bmp); alpha = onionAlpha }
}

/**
 * 把 0 until total 中尚存的 frame_ / thumb_ 文件依次改名为 0..n-1。
 * 返回 n 与是否有改名失败；改名失败的帧保留原名，不计入 n。
 */
internal fun renumberAll(dir: File, total: Int): Pair<Int, Boolean> {
    // n counts kept frames and is also the next free index, so frames shift down over the gaps.
    var n = 0
    var failed = false
    for (i in 0 until total) {
        val f = File(dir, frameName(i))
        // Missing indices are skipped, e.g. total 5 with files 0, 2 and 4 renames 2 to 1 and 4 to
        // 2 and returns 3.
        if (!f.exists()) continue
        if (i != n) {
            // A frame whose rename fails keeps its old name and is left out of n, and its
            // thumbnail is not touched.
            if (!f.renameTo(File(dir, frameName(n)))) { failed = true; continue }
            val t = File(dir, thumbName(i))
            // A thumbnail rename failure only sets failed; the frame itself was moved and is still
            // counted.
            if (t.exists() && !t.renameTo(File(dir, thumbName(n)))) failed = true
        }
        n++
    }
    return n to failed
}

/** 释放离 center 超过 keep 帧的已解码缩略图（需要时由 loadThumbnail 重新解码）。 */
internal fun trimThumbs(frameList: SnapshotStateList<AnimFrame>, center: Int, keep: Int) {
    // e.g. center 10 with keep 3 keeps thumbnails 7..13 and clears all others.
    frameList.forEachIndexed { i, f -> if (abs(i - center) > keep) f.thumb = null }
}

/** 停止并释放一个播放器（已停止或已释放时的异常不计）。 */
internal fun releasePlayer(p: MediaPlayer) { runCatching { p.stop() }; runCatching { p.release() } }

/** 停止并释放预览播放器，清空其图层 id，递增 previewTick。 */
internal fun stopPreviewAudio(previewPlayer: MutableState<MediaPlayer?>, previewLayerId: MutableState<String?>, previewTick: MutableIntState) {
    // Both stop and release errors are swallowed inside releasePlayer, so an already-stopped
    // player is fine.
    previewPlayer.value?.let(::releasePlayer)
    previewPlayer.value = null
    previewLayerId.value = null
    // Incremented even when no preview was playing.
    previewTick.intValue++
}

/** 停止并释放全部图层播放器与预览播放器，清空已播记录。 */
internal fun stopAllAudio(
    audioPlayers: SnapshotStateMap<String, MediaPlayer>, playedAudios: SnapshotStateList<String>,
    previewPlayer: MutableState<MediaPlayer?>, previewLayerId: MutableState<String?>, previewTick: MutableIntState,
) {
    // Every layer player is released before the map is cleared, so none stays open after it is
    // removed from the map.
    audioPlayers.values.forEach(::releasePlayer)
    audioPlayers.clear()
    playedAudios.clear()
    // The preview player is stopped too, which also increments previewTick.
    stopPreviewAudio(previewPlayer, previewLayerId, previewTick)
}

/**
 * 用 CameraX VideoCapture<Recorder> 录像到缓存目录的 mp4：首次录像（及换镜头后）时把 VideoCapture 与取景分析一起
 * 重新绑定。录像结束（Finalize）后用该文件打开视频导入对话框。
 */
internal fun startRecordVideo(
    context: Context, scope: CoroutineScope, recordingVideo: MutableState<Boolean>, isFront: MutableState<Boolean>,
    cameraControl: MutableState<CameraControl?>, videoCaptureRef: MutableState<VideoCapture<Recorder>?>,
    recordingRef: MutableState<Recording?>, recordSec: MutableLongState, videoImportUri: MutableState<Uri?>,
    videoImportInfo: MutableState<VideoInfo?>, videoImportName: MutableState<String>, videoStartSec: MutableState<String>,
    videoEndSec: MutableState<String>, videoFps: MutableIntState, videoKeepAudio: MutableState<Boolean>,
    videoImportError: MutableState<String?>, showVideoImportDialog: MutableState<Boolean>,
) {
    try {
        // Reuses the bound VideoCapture when there is one; otherwise the camera is rebound once
        // with a new one.
        val capture = videoCaptureRef.value ?: run {
            // Without a provider from the frame stream, this throws and the catch below reports
            // it.
            val provider = frameStreamProvider ?: throw IllegalStateException("相机未就绪")
            val vc = VideoCapture.withOutput(Recorder.Builder().build())
            val selector = if (isFront.value) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            // Binding replaces all use cases, so the analysis use case is bound again together
            // with video; listOfNotNull drops it when it is null.
            provider.unbindAll()
            // The cast needs the context to be a LifecycleOwner; if it is not, the
            // ClassCastException ends in the catch below.
            val cam = provider.bindToLifecycle(context as LifecycleOwner, selector, *listOfNotNull(frameAnalysis, vc).toTypedArray())
            cameraControl.value = cam.cameraControl
            videoCaptureRef.value = vc
            vc
        }
        // The file name carries the current time in milliseconds, so each recording gets a new
        // file in the cache directory.
        val out = File(context.cacheDir, "record_${System.currentTimeMillis()}.mp4")
        var pending = capture.output.prepareRecording(context, FileOutputOptions.Builder(out).build())
        // Audio is recorded only when the RECORD_AUDIO permission is already granted; otherwise
        // the video is silent.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) pending = pending.withAudioEnabled()
        // Events arrive on the main executor; only Finalize is handled, whether it comes from
        // stopRecordVideo or an error.
        recordingRef.value = pending.start(ContextCompat.getMainExecutor(context)) { ev ->
            if (ev is VideoRecordEvent.Finalize) {
                recordingVideo.value = false
                recordingRef.value = null
                // An error with a file still on disk still opens the import dialog; only an error
                // with no file shows the failure toast.
                if (ev.hasError() && !out.exists()) Toast.makeText(context, "录像失败", Toast.LENGTH_SHORT).show()
                else openVideoImport(context, Uri.fromFile(out), out.name, videoImportUri, videoImportInfo, videoImportName,
                    videoStartSec, videoEndSec, videoFps, videoKeepAudio, videoImportError, showVideoImportDialog)
            }
        }
        recordingVideo.value = true
        recordSec.longValue = 0L
        // The second check stops the count from rising after the one-second wait if recording
        // ended during it.
        scope.launch { while (recordingVideo.value) { delay(1000); if (recordingVideo.value) recordSec.longValue++ } }
    } catch (e: Exception) {
        Log.e("StopMotion", "录像启动失败", e)
        // Any failure before start leaves recordingVideo false, so the button returns to its idle
        // look.
        recordingVideo.value = false
        Toast.makeText(context, "录像启动失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/** 停止当前录像；文件由 Finalize 事件交给视频导入对话框。 */
internal fun stopRecordVideo(recordingRef: MutableState<Recording?>, recordingVideo: MutableState<Boolean>) {
    // stop() only asks the recorder to finish; the file reaches the import dialog later through
    // the Finalize event.
    recordingRef.value?.stop()
    recordingRef.value = null
    // Cleared at once, not at Finalize, so the seconds loop ends and the button resets
    // immediately.
    recordingVideo.value = false
}

/** 探测视频并打开导入对话框：起止秒默认整段，读不出视频时给出 videoImportError。 */
internal fun openVideoImport(
    context: Context, uri: Uri, name: String, videoImportUri: MutableState<Uri?>, videoImportInfo: MutableState<VideoInfo?>,
    videoImportName: MutableState<String>, videoStartSec: MutableState<String>, videoEndSec: MutableState<String>,
    videoFps: MutableIntState, videoKeepAudio: MutableState<Boolean>, videoImportError: MutableState<String?>,
    showVideoImportDialog: MutableState<Boolean>,
) {
    // A null result marks the video as unreadable; all the fields below are still reset and the
    // dialog still opens.
    val info = probeVideo(context, uri)
    videoImportUri.value = uri
    videoImportInfo.value = info
    videoImportName.value = name
    videoStartSec.value = "0"
    // The end defaults to the full length with one decimal, e.g. 12 340 000 µs gives "12.3".
    videoEndSec.value = info?.let { "%.1f".format(it.durationUs / 1_000_000.0) } ?: ""
    // The rate is capped by the video's own rate, e.g. 30 fps gives 12 and 8 fps gives 8; an
    // unknown or zero rate gives 12.
    videoFps.intValue = if (info != null && info.frameRate > 0) minOf(VIDEO_IMPORT_FPS, info.frameRate) else VIDEO_IMPORT_FPS
    // Keep audio is preselected only when the probe found a non-empty audio MIME type.
    videoKeepAudio.value = info?.audioMime?.isNotEmpty() == true
    videoImportError.value = if (info == null) "无法读取该视频（不是视频文件或格式不支持）" else null
    // The dialog opens even on failure, so the error text can be shown in it.
    showVideoImportDialog.value = true
}
