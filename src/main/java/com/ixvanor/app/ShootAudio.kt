/*
 * Shoot screen: audio layers, video import and recording. The toolbar adds music from a picked
 * audio file, records narration with the MediaRecorder, lists the audio layers (preview, loop,
 * delete) and picks a video to import. During playback each audio layer's player starts when
 * playback reaches or starts within its frames (once per pass, at the matching point of its file)
 * and stops past its endFrame, on pause and at the end. The video import dialog (opened by
 * openVideoImport, also after a recording) takes the range, fps and keep-audio, then appends the
 * extracted frames and, if asked, the audio as a layer.
 */
package com.ixvanor.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/** 一次导入最多取的帧数。 */
private const val MAX_VIDEO_FRAMES = 600

/** 正在录的旁白：录音器、它写入的文件（及打开的文件流）和开始时选中的帧。 */
private class Narration(val recorder: MediaRecorder, val file: File, val out: FileOutputStream, val startFrame: Int)

/** Toolbar buttons of this part: 音乐, 录旁白 / 停止录音, the audio layer list, 导入视频. */
@Composable
internal fun RowScope.AudioTools(st: ShootState) {
    /**
     * The screen's context, used by the pickers, the recorder, the toasts and project saving.
     */
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Holds the recording in progress; null means idle, and the record button's label and colour
     * follow it.
     */
    var narration by remember { mutableStateOf<Narration?>(null) }
    var showList by remember { mutableStateOf(false) }
    /**
     * The picked audio is copied off the main thread in addMusicLayer, so the callback only
     * launches a coroutine; a cancelled pick gives a null uri and does nothing.
     */
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { addMusicLayer(context, st, uri) }
    }
    /**
     * Hands openVideoImport the uri, its display name and the state holders that VideoImportDialog
     * and importVideo later read.
     */
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) openVideoImport(context, uri, displayName(context, uri), st.videoImportUri, st.videoImportInfo,
            st.videoImportName, st.videoStartSec, st.videoEndSec, st.videoFps, st.videoKeepAudio, st.videoImportError,
            st.showVideoImportDialog)
    }
    /**
     * Runs after the system permission prompt; only a grant starts recording, so narration stays
     * null when the permission is denied.
     */
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) narration = startNarration(context, st)
        else Toast.makeText(context, "需要麦克风权限才能录旁白", Toast.LENGTH_SHORT).show()
    }
    // 离开页面时放弃未停止的录音
    DisposableEffect(Unit) {
        // onDispose reads the narration state when the screen leaves, not when the effect starts,
        // so it sees a recording begun later; release and close are each wrapped so a failing
        // release still lets the stream close and the partial file be deleted.
        onDispose { narration?.let { runCatching { it.recorder.release() }; runCatching { it.out.close() }; it.file.delete() } }
    }

    TextButton(onClick = { pickAudio.launch("audio/*") }) { Text("音乐", color = Color.White) }
    /**
     * One button toggles: while recording it clears narration before stopNarration so the label
     * flips at once; otherwise it records straight away if RECORD_AUDIO is already granted, or
     * asks for it and lets micPermission start the recording.
     */
    TextButton(onClick = {
        val n = narration
        if (n != null) { narration = null; stopNarration(context, st, n) }
        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            narration = startNarration(context, st)
        } else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }) { Text(if (narration != null) "停止录音" else "录旁白", color = if (narration != null) Color.Red else Color.White) }
    Box {
        TextButton(onClick = { showList = true }) { Text("音频", color = Color.White) }
        // The list is built only while the menu is expanded, inside the DropdownMenu's column.
        DropdownMenu(expanded = showList, onDismissRequest = { showList = false }) { AudioLayerList(st, context) }
    }
    TextButton(onClick = { pickVideo.launch("video/*") }) { Text("导入视频", color = Color.White) }
}

/** 音频图层列表：每层可试听 / 停止、切换单次 / 循环、删除。 */
@Composable
private fun AudioLayerList(st: ShootState, context: Context) {
    // The value read is unused; reading it makes this composable recompose whenever layersVersion
    // is bumped.
    st.layersVersion.intValue // 图层增删后重读
    val proj = st.currentProject.value ?: return
    // Audio layers keep their project order; layers of other types share proj.layers and are
    // filtered out here.
    val layers = proj.layers.filter { it.type == "audio" }
    if (layers.isEmpty()) Text("还没有音频图层", Modifier.padding(12.dp), fontSize = 13.sp)
    layers.forEach { l ->
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.width(120.dp)) {
                Text(l.label.ifBlank { l.content }, fontSize = 13.sp, maxLines = 1)
                // startFrame is 0-based but shown 1-based, so a layer with startFrame 0 reads as 第
                // 1 帧起.
                Text("${if (l.kind == "narration") "旁白" else "音乐"} · 第 ${l.startFrame + 1} 帧起", fontSize = 11.sp, color = Color.Gray)
            }
            TextButton(onClick = { previewLayer(context, st, proj, l) }) { Text(if (st.previewLayerId.value == l.id) "停止" else "试听") }
            // playMode is a plain field, so the change is saved and layersVersion is bumped to
            // redraw the label; startPlayer reads the mode, so only players created afterwards
            // follow it.
            TextButton(onClick = {
                l.playMode = if (l.playMode == "loop") "single" else "loop"
                saveProjectMeta(context, proj); st.layersVersion.intValue++
            }) { Text(if (l.playMode == "loop") "循环" else "单次") }
            TextButton(onClick = { deleteAudioLayer(context, st, proj, l) }) { Text("删除", color = Color.Red) }
        }
    }
}

/** Dialogs of this part, over the whole screen; also keeps the sound in step with playback. */
@Composable
internal fun AudioDialogs(st: ShootState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so each effect is set up once and its dispose result runs only when
    // AudioDialogs leaves composition.
    DisposableEffect(Unit) { PreviewDisposeEffect(st.previewPlayer, st.previewLayerId, st.previewTick) }
    DisposableEffect(Unit) {
        AudioAndLanDisposeEffect(st.audioPlayers, st.playedAudios, st.previewPlayer, st.previewLayerId, st.previewTick,
            st.lanBeacon, st.lanServer, st.lanRunning)
    }
    // 播放开始与每次回到前面的帧（循环的新一遍）先停掉全部声音；暂停 / 播完时停掉全部声音
    LaunchedEffect(Unit) {
        // playing and last are local to the collector: they record whether the previous emission
        // was during a running pass and which frame it was on.
        var playing = false
        var last = -1
        // snapshotFlow emits the pause flag and playIndex as one pair whenever either changes.
        snapshotFlow { st.playPaused.value to st.playIndex.intValue }.collect { (paused, idx) ->
            if (paused) {
                // Only the first paused emission after playback stops the sound; later emissions
                // while paused do nothing.
                if (playing) stopAllAudio(st.audioPlayers, st.playedAudios, st.previewPlayer, st.previewLayerId, st.previewTick)
                playing = false
                return@collect
            }
            // A fresh start or a backward jump stops everything first, so syncAudioLayers can
            // start each layer again for the new pass. For example, a looping 10-frame pass going
            // from index 9 to 0.
            if (!playing || idx < last) stopAllAudio(st.audioPlayers, st.playedAudios, st.previewPlayer, st.previewLayerId, st.previewTick)
            playing = true
            last = idx
            syncAudioLayers(context, st, idx)
        }
    }
    if (st.showVideoImportDialog.value) VideoImportDialog(st, context, scope)
}

/** 播放到 idx 帧：范围内且本遍未播的图层从 (idx - startFrame) / fps 秒处开始播放，超出范围的停止。 */
private fun syncAudioLayers(ctx: Context, st: ShootState, idx: Int) {
    val proj = st.currentProject.value ?: return
    // For each audio layer, being in range means startFrame <= idx, and either endFrame is -1
    // (open-ended) or idx <= endFrame.
    proj.layers.filter { it.type == "audio" }.forEach { l ->
        if (idx >= l.startFrame && (l.endFrame == -1 || idx <= l.endFrame)) {
            // playedAudios marks a layer as started in this pass, so later frames inside its range
            // do not restart it. An id stays there after its player is dropped for leaving the
            // range.
            if (l.id !in st.playedAudios) {
                st.playedAudios.add(l.id)
                // The offset is the time already elapsed inside the layer: at fps 12, idx 30 and
                // startFrame 6 it is (30 - 6) * 1000 / 12 = 2000 ms, and coerceAtLeast(1) keeps an
                // fps of 0 from dividing by zero. A null player is not stored, but the layer still
                // counts as played.
                startPlayer(ctx, proj, l, (idx - l.startFrame) * 1000 / proj.fps.coerceAtLeast(1))?.let { st.audioPlayers[l.id] = it }
            }
        } else st.audioPlayers.remove(l.id)?.let(::releasePlayer)
    }
}

/** 为图层的音频文件建播放器，从 fromMs 毫秒处开始播放；playMode "loop" 时循环。文件读不了返回 null。 */
private fun startPlayer(ctx: Context, proj: ProjectInfo, l: LayerInfo, fromMs: Int = 0): MediaPlayer? {
    val mp = MediaPlayer()
    return try {
        // The layer's content is a file name resolved inside the project's assets directory.
        mp.setDataSource(File(projectAssetsDir(ctx, proj.id), l.content).absolutePath)
        // Looping is set before start, and prepare is synchronous, so the duration is known by the
        // seek below.
        mp.isLooping = l.playMode == "loop"
        mp.prepare()
        // For a looping layer the offset wraps into the file: with a 3000 ms file, 7000 ms seeks
        // to 1000 ms. A single-play layer seeks to fromMs unchanged, and an offset of 0 skips the
        // seek.
        if (fromMs > 0) mp.seekTo(if (mp.isLooping && mp.duration > 0) fromMs % mp.duration else fromMs)
        mp.start()
        mp
    } catch (e: Exception) {
        // Any failure in setting the source, preparing, seeking or starting releases the
        // half-built player and yields null, which callers treat as unplayable.
        mp.release()
        null
    }
}

/** 试听一层；正在试听的这层再点一次则停止。 */
private fun previewLayer(ctx: Context, st: ShootState, proj: ProjectInfo, l: LayerInfo) {
    // same is read before stopPreviewAudio runs, since stopping happens in both cases; a second
    // tap on the layer being previewed then just returns.
    val same = st.previewLayerId.value == l.id
    stopPreviewAudio(st.previewPlayer, st.previewLayerId, st.previewTick)
    if (same) return
    val mp = startPlayer(ctx, proj, l) ?: run { Toast.makeText(ctx, "无法播放该音频", Toast.LENGTH_SHORT).show(); return }
    // The identity check stops only while this player is still the current preview, so an older
    // player finishing cannot stop a newer one.
    mp.setOnCompletionListener { if (st.previewPlayer.value === it) stopPreviewAudio(st.previewPlayer, st.previewLayerId, st.previewTick) }
    st.previewPlayer.value = mp
    st.previewLayerId.value = l.id
}

/** 删除音频图层：停掉它的声音，删掉素材文件并保存。 */
private fun deleteAudioLayer(ctx: Context, st: ShootState, proj: ProjectInfo, l: LayerInfo) {
    // Sound is stopped before the asset file goes: first the preview of this layer, then any
    // playback player for it.
    if (st.previewLayerId.value == l.id) stopPreviewAudio(st.previewPlayer, st.previewLayerId, st.previewTick)
    st.audioPlayers.remove(l.id)?.let(::releasePlayer)
    proj.layers.remove(l)
    // The asset file is deleted after the layer leaves the list; the result of delete is ignored.
    File(projectAssetsDir(ctx, proj.id), l.content).delete()
    saveProjectMeta(ctx, proj)
    st.layersVersion.intValue++
}

/** 追加一个音频图层并保存。 */
private fun addAudioLayer(ctx: Context, st: ShootState, proj: ProjectInfo, file: String, label: String, kind: String, start: Int) {
    // A new layer gets the id "L" plus the current time in milliseconds, sits at 0,0, plays once
    // by default and is appended after all existing layers.
    proj.layers.add(LayerInfo(id = "L${System.currentTimeMillis()}", type = "audio", content = file, x = 0f, y = 0f,
        startFrame = start, playMode = "single", label = label, kind = kind))
    saveProjectMeta(ctx, proj)
    st.layersVersion.intValue++
}

/** 选中的帧（无选中时第 0 帧）。 */
private fun selectedOrFirst(st: ShootState): Int = st.selectedIndex.intValue.takeIf { it in st.frameList.indices } ?: 0

/** 把选到的音频复制进项目素材目录，作为从选中帧开始的音乐图层。 */
private suspend fun addMusicLayer(ctx: Context, st: ShootState, uri: Uri) {
    val proj = st.currentProject.value ?: return
    val name = displayName(ctx, uri)
    // The extension comes from the display name, falling back to m4a when there is no dot:
    // "song.mp3" gives music_<millis>.mp3 and the label "song".
    val out = File(projectAssetsDir(ctx, proj.id), "music_${System.currentTimeMillis()}.${name.substringAfterLast('.', "m4a")}")
    val ok = withContext(Dispatchers.IO) {
        // A null input stream makes !! throw inside runCatching, so it counts as a failure like
        // any I/O error.
        runCatching { ctx.contentResolver.openInputStream(uri)!!.use { i -> out.outputStream().use { i.copyTo(it) } } }.isSuccess
    }
    // A failed copy may leave a partial file, so it is deleted before the failure is reported.
    if (!ok) { out.delete(); Toast.makeText(ctx, "音乐导入失败", Toast.LENGTH_SHORT).show(); return }
    // The layer starts at the selected frame, or at frame 0 when none is selected.
    addAudioLayer(ctx, st, proj, out.name, name.substringBeforeLast('.'), "music", selectedOrFirst(st))
}

/** 开始录旁白：AAC / MPEG-4 写入项目素材目录；失败时提示并返回 null。 */
private fun startNarration(ctx: Context, st: ShootState): Narration? {
    val proj = st.currentProject.value ?: return null
    val file = File(projectAssetsDir(ctx, proj.id), "narration_${System.currentTimeMillis()}.m4a")
    // The stream is opened before the recorder so its descriptor can be given to setOutputFile; it
    // stays open until stopNarration, the failure path or onDispose closes it.
    val out = FileOutputStream(file)
    val rec = MediaRecorderFactory.createMediaRecorder(ctx)
    return try {
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, then prepare and start.
        rec.setAudioSource(MediaRecorder.AudioSource.MIC)
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        rec.setOutputFile(out.fd)
        rec.prepare()
        rec.start()
        // The start frame is taken now, so the narration layer starts at the frame selected when
        // recording began, not when it stopped.
        Narration(rec, file, out, selectedOrFirst(st))
    } catch (e: Exception) {
        // On any setup failure the recorder, the stream and the empty file are all discarded.
        rec.release(); out.close(); file.delete()
        Toast.makeText(ctx, "录音启动失败", Toast.LENGTH_SHORT).show()
        null
    }
}

/** 停止录旁白，把录音作为旁白图层加入；录音失败（如太短）时删掉文件。 */
private fun stopNarration(ctx: Context, st: ShootState, n: Narration) {
    // MediaRecorder.stop throws when no valid audio was recorded, such as on a very short take,
    // and that is caught as a failure. The recorder is released and the stream closed either way.
    val ok = runCatching { n.recorder.stop() }.isSuccess
    n.recorder.release()
    n.out.close()
    val proj = st.currentProject.value
    // The file is also dropped when no project is current any more.
    if (!ok || proj == null) { n.file.delete(); Toast.makeText(ctx, "录音失败", Toast.LENGTH_SHORT).show(); return }
    // Narrations are numbered by counting the existing narration layers: with two already present,
    // the new label is 旁白 3.
    addAudioLayer(ctx, st, proj, n.file.name, "旁白 ${proj.layers.count { it.kind == "narration" } + 1}", "narration", n.startFrame)
}

/** 选到的文件的显示名，查不到时用路径末段。 */
private fun displayName(ctx: Context, uri: Uri): String =
    runCatching {
        // Only the first row's DISPLAY_NAME is read; a null cursor, an empty cursor or a thrown
        // query all fall through to the uri's last path segment, then to 未命名.
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "未命名"

/** 视频导入对话框：起止秒、每秒帧数、是否保留声音；读不出的视频只显示错误。 */
@Composable
private fun VideoImportDialog(st: ShootState, context: Context, scope: CoroutineScope) {
    val info = st.videoImportInfo.value
    // Closing also clears the error, so it does not show the next time the dialog opens.
    val close = { st.showVideoImportDialog.value = false; st.videoImportError.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("导入视频") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(st.videoImportName.value, fontSize = 13.sp, maxLines = 1)
                // Without VideoInfo only the name and the error are shown, and the import button
                // is disabled.
                if (info != null) {
                    // durationUs is in microseconds, so 12_500_000 shows as 时长 12.5 秒.
                    Text("时长 %.1f 秒 · %d×%d".format(info.durationUs / 1_000_000.0, info.width, info.height), fontSize = 12.sp, color = Color.Gray)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(st.videoStartSec.value, { st.videoStartSec.value = it }, Modifier.weight(1f), singleLine = true, label = { Text("开始秒") })
                        OutlinedTextField(st.videoEndSec.value, { st.videoEndSec.value = it }, Modifier.weight(1f), singleLine = true, label = { Text("结束秒") })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // These buttons keep videoFps within 1..30.
                        TextButton(onClick = { if (st.videoFps.intValue > 1) st.videoFps.intValue-- }) { Text("－") }
                        Text("每秒 ${st.videoFps.intValue} 帧")
                        TextButton(onClick = { if (st.videoFps.intValue < 30) st.videoFps.intValue++ }) { Text("＋") }
                    }
                    // The keep-audio choice is offered only when the video reports an audio mime
                    // type.
                    if (info.audioMime.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(st.videoKeepAudio.value, { st.videoKeepAudio.value = it })
                        Text("保留声音（作为音频图层）")
                    }
                }
                st.videoImportError.value?.let { Text(it, color = Color.Red, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = info != null, onClick = {
                val s = st.videoStartSec.value.trim().toDoubleOrNull()
                val e = st.videoEndSec.value.trim().toDoubleOrNull()
                if (info == null || s == null || e == null || s < 0 || e <= s) {
                    // Input is rejected unless both fields parse as numbers, the start is not
                    // negative and the end is after the start; the dialog stays open showing the
                    // message.
                    st.videoImportError.value = "起止时间不正确"
                } else {
                    close()
                    // Seconds become microseconds, so 1.5 and 4 give 1_500_000 and 4_000_000. The
                    // dialog closes before the import runs in the composable's scope.
                    scope.launch { importVideo(context, st, info, (s * 1_000_000).toLong(), (e * 1_000_000).toLong()) }
                }
            }) { Text("导入") }
        },
        dismissButton = { TextButton(onClick = close) { Text("取消") } },
    )
}

/**
 * 在 IO 线程按 videoFps 从 [startUs, endUs] 取帧，逐帧存为新帧追加到帧表（忙碌遮罩显示进度），
 * 保存帧数；保留声音时把该段音频作为从第一个导入帧开始的音频图层。
 */
private suspend fun importVideo(ctx: Context, st: ShootState, info: VideoInfo, startUs: Long, endUs: Long) {
    val proj = st.currentProject.value ?: return
    val uri = st.videoImportUri.value ?: return
    // first is the index the first imported frame will get, because frames are appended; the audio
    // layer starts there.
    val first = st.frameList.size
    // This is the frame interval in microseconds: at 12 fps, 1_000_000 / 12 = 83_333 µs between
    // sampled frames.
    val params = ExtractParams(startUs, endUs, 1_000_000L / st.videoFps.intValue)
    // The checkbox value is checked again against audioMime, so audio is never asked for from a
    // video without an audio mime.
    val keepAudio = st.videoKeepAudio.value && info.audioMime.isNotEmpty()
    st.showBusy("正在导入视频…", true)
    val audioFile = File(projectAssetsDir(ctx, proj.id), "video_audio_${System.currentTimeMillis()}.m4a")
    val (n, audioOk) = withContext(Dispatchers.IO) {
        // Each extracted bitmap is appended as a frame and recycled right after appendFrame
        // returns. At most MAX_VIDEO_FRAMES are asked for, and progress goes into the busy
        // overlay's counters.
        val n = extractFrames(ctx, uri, info, params, MAX_VIDEO_FRAMES, onFrame = { bmp, _ -> appendFrame(ctx, st, proj, bmp).also { bmp.recycle() } },
            onProgress = { done, total -> st.busyProgTotal.intValue = total; st.busyProgCounter.set(done) })
        // Audio is extracted only when wanted and at least one frame came out, over the same start
        // and end as the frames.
        n to (keepAudio && n > 0 && extractAudioTrack(ctx, uri, startUs, endUs, audioFile))
    }
    if (audioOk) addAudioLayer(ctx, st, proj, audioFile.name, st.videoImportName.value.substringBeforeLast('.'), "music", first)
    // frameCount is taken from the list after appending and saved together with any new layer,
    // before the onion view is refreshed.
    proj.frameCount = st.frameList.size
    saveProjectMeta(ctx, proj)
    updateOnion(st.frameList, st.onionViewRef, st.onionEnabled, st.selectedIndex, st.onionAlpha, st.holder)
    st.hideBusy()
    // The message gives the number of frames taken, or says that none came out.
    Toast.makeText(ctx, if (n > 0) "已导入 $n 帧" else "没有从视频中取到画面", Toast.LENGTH_SHORT).show()
}
