/*
 * Shoot screen: playback and frame editing. 播放 steps playIndex through the frames at the
 * project's fps and shows each frame, layers burned in, over the camera preview (stopping at the
 * end, or starting over when loopPlay is on); when paused the selected frame is shown. The tools
 * delete, copy or import frames behind the busy overlay through the two-step (files, then renumber)
 * helpers, then point the AnimFrames at their renumbered files and refresh thumbnails and onion.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.jvm.internal.Ref

/** 工具栏：播放 / 暂停、循环开关、删除帧 / 范围、复制帧 / 范围、导入图片。 */
@Composable
internal fun RowScope.FrameTools(st: ShootState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null uri from a cancelled pick does nothing; importImage runs behind the busy overlay.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importImage(ctx, st, scope, uri)
    }
    val proj = st.currentProject.value
    // loopPlay 不是快照状态，按钮文字另存一份
    var loop by remember(proj) { mutableStateOf(proj?.loopPlay == true) }
    TextButton(onClick = { togglePlay(st) }) { Text(if (st.playPaused.value) "播放" else "暂停", color = Color.White) }
    // Flips the project's loopPlay, copies it into loop for the label and saves. PlaybackView
    // reads loopPlay each time it reaches the end, so a running pass follows the change.
    TextButton(onClick = {
        proj?.let { it.loopPlay = !it.loopPlay; loop = it.loopPlay; saveProjectMeta(ctx, it) }
    }) { Text(if (loop) "循环:开" else "循环:关", color = Color.White) }
    // Each button does nothing on an empty list; 复制帧 copies at once, and the others open their
    // dialog in FrameDialogs by setting frameDialog to their kind.
    listOf("删除帧" to "delete", "删除范围" to "deleteRange", "复制帧" to "copy", "复制范围" to "copyRange").forEach { (label, kind) ->
        TextButton(onClick = {
            if (st.frameList.isEmpty()) return@TextButton
            if (kind == "copy") copyFrame(ctx, st, scope) else st.frameDialog.value = kind
        }) { Text(label, color = Color.White) }
    }
    TextButton(onClick = { picker.launch("image/*") }) { Text("导入图片", color = Color.White) }
}

/** 播放时显示 playIndex 帧、暂停时显示选中帧（图层已烧入），盖在取景上；都没有时不画。 */
@Composable
internal fun BoxScope.PlaybackView(st: ShootState) {
    val ctx = LocalContext.current
    val playing = !st.playPaused.value
    // 每 1000 / fps 毫秒前进一帧；到末尾时循环从头或停止
    LaunchedEffect(playing) {
        // The effect restarts whenever playing flips, so a pause cancels the loop, even in the
        // middle of its delay.
        if (!playing) return@LaunchedEffect
        while (true) {
            // At fps 12 the step is 1000 / 12 = 83 ms; without a project 24 fps is used, and
            // coerceAtLeast(1) avoids dividing by zero.
            delay(1000L / (st.currentProject.value?.fps ?: 24).coerceAtLeast(1))
            val next = st.playIndex.intValue + 1
            // Past the last frame it jumps to 0 when the project loops and has frames; otherwise
            // it sets paused and ends the loop, so the view goes back to the selected frame.
            if (next < st.frameList.size) st.playIndex.intValue = next
            else if (st.currentProject.value?.loopPlay == true && st.frameList.isNotEmpty()) st.playIndex.intValue = 0
            else { st.playPaused.value = true; return@LaunchedEffect }
        }
    }
    // The index comes from playIndex while playing and from the selection while paused; an index
    // outside the list gives a null frame and clears the view.
    val index = if (playing) st.playIndex.intValue else st.selectedIndex.intValue
    val frame = st.frameList.getOrNull(index)
    // 新帧画好前保留上一张，播放时不闪回取景
    val shown = remember { mutableStateOf<Pair<Int, Bitmap>?>(null) }
    // The effect is also keyed on layersVersion, so layer edits redraw the frame; decoding and
    // rendering run on IO.
    LaunchedEffect(frame, index, st.layersVersion.intValue) {
        val proj = st.currentProject.value
        shown.value = if (frame == null || proj == null) null else withContext(Dispatchers.IO) {
            val cached = frame.bitmap != null
            // A frame whose bitmap comes back null yields a null result, which clears the view.
            val out = ensureFrameBitmap(frame)?.let { renderFrameWithLayers(ctx, it, proj.id, proj.layers, index) }
            // 播放时不把每帧整图都留在内存里
            if (!cached && playing) frame.bitmap = null
            // The index is kept with the bitmap, so the image description names the frame actually
            // drawn.
            out?.let { index to it }
        }
    }
    shown.value?.let { (i, bmp) ->
        Image(bmp.asImageBitmap(), "第 ${i + 1} 帧", Modifier.matchParentSize().background(Color.Black))
    }
}

/** 帧编辑对话框：确认删除一帧；删除 / 复制范围（从、到为 1 起的帧号）。 */
@Composable
internal fun FrameDialogs(st: ShootState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val close = { st.frameDialog.value = null }
    // Only the three dialog kinds are handled; any other value, or null, shows nothing.
    when (st.frameDialog.value) {
        "delete" -> AlertDialog(
            onDismissRequest = close,
            title = { Text("确认删除") },
            text = { Text("删除第 ${targetIndex(st) + 1} 帧？") },
            confirmButton = { TextButton(onClick = { close(); deleteFrame(ctx, st, scope) }) { Text("删除") } },
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
        )
        "deleteRange" -> RangeDialog(st, "删除范围", "删除", confirm = true) { a, b -> deleteRange(ctx, st, scope, a, b) }
        "copyRange" -> RangeDialog(st, "复制范围", "复制", confirm = false) { a, b -> copyRange(ctx, st, scope, a, b) }
    }
}

/** 输入从、到两个帧号；confirm 时再弹一次确认。onDone 收到 0 起的闭区间。 */
@Composable
private fun RangeDialog(st: ShootState, title: String, action: String, confirm: Boolean, onDone: (Int, Int) -> Unit) {
    val n = st.frameList.size
    // The fields start at the target frame and at the last frame, both 1-based. remember has no
    // keys, so edits last while the dialog stays shown.
    var from by remember { mutableStateOf("${targetIndex(st) + 1}") }
    var to by remember { mutableStateOf("$n") }
    var confirming by remember { mutableStateOf(false) }
    // Text that is not a number becomes 0, which fails the check below.
    val a = from.toIntOrNull() ?: 0
    val b = to.toIntOrNull() ?: 0
    // Valid means 1 <= from <= to <= n: with 10 frames, 3 and 5 pass and onDone gets 2 and 4. A 0,
    // an empty field or a to above 10 disables the button.
    val valid = a in 1..b && b <= n
    val close = { st.frameDialog.value = null }
    val done = { close(); onDone(a - 1, b - 1) }
    // With confirm set, the first press swaps this dialog for a second one that repeats the range
    // and count before acting.
    if (confirming) AlertDialog(
        onDismissRequest = close,
        title = { Text("确认删除") },
        text = { Text("删除第 $a–$b 帧，共 ${b - a + 1} 帧？") },
        confirmButton = { TextButton(onClick = done) { Text(action) } },
        dismissButton = { TextButton(onClick = close) { Text("取消") } },
    ) else AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = {
            Column {
                Text("共 $n 帧")
                val number = KeyboardOptions(keyboardType = KeyboardType.Number)
                OutlinedTextField(from, { from = it }, label = { Text("从") }, singleLine = true, keyboardOptions = number)
                OutlinedTextField(to, { to = it }, label = { Text("到") }, singleLine = true, keyboardOptions = number)
            }
        },
        confirmButton = { TextButton(onClick = { if (confirm) confirming = true else done() }, enabled = valid) { Text(action) } },
        dismissButton = { TextButton(onClick = close) { Text("取消") } },
    )
}

/** 播放键：暂停；或从 playIndex 播放（已在末尾或越界时从第一帧）。 */
private fun togglePlay(st: ShootState) {
    if (!st.playPaused.value) { st.playPaused.value = true; return }
    if (st.frameList.isEmpty()) return
    // Playback starts over from 0 when playIndex is negative, or at or past the last frame: with 5
    // frames only indices 0..3 are kept. With a single frame it always starts at 0.
    if (st.playIndex.intValue !in 0 until st.frameList.lastIndex) st.playIndex.intValue = 0
    st.playPaused.value = false
}

/** 操作的帧：选中帧，未选中时最后一帧。 */
internal fun targetIndex(st: ShootState): Int =
    if (st.selectedIndex.intValue in st.frameList.indices) st.selectedIndex.intValue else st.frameList.lastIndex

/**
 * 在忙碌遮罩后运行一次帧编辑（先暂停播放）。total > 0 时显示进度并可取消（取消置 cancelFlag）；
 * edit 返回 false 表示未做改动，未取消时提示失败。
 */
private fun runEdit(
    ctx: Context, st: ShootState, scope: CoroutineScope, msg: String, total: Int,
    edit: suspend (proj: ProjectInfo, dir: File) -> Boolean,
) {
    val proj = st.currentProject.value ?: return
    // Playback is paused first, so PlaybackView stops stepping playIndex through the list while
    // the edit changes it.
    st.playPaused.value = true
    // cancelFlag is cleared for this run; with total 0 no cancel action is passed, so that edit
    // cannot be cancelled.
    st.cancelFlag.set(false)
    st.showBusy(msg, total > 0, total, if (total > 0) ({ st.cancelFlag.set(true) }) else null)
    // The edit runs in the composable's scope; its file work is moved to IO inside edit, while
    // changes to frameList stay outside withContext(Dispatchers.IO).
    scope.launch {
        try {
            // A false result shows 操作失败 unless the run was cancelled.
            if (!edit(proj, projectDir(ctx, proj.id)) && !st.cancelFlag.get()) Toast.makeText(ctx, "操作失败", Toast.LENGTH_SHORT).show()
        } finally {
            // The overlay is hidden even if edit throws.
            st.hideBusy()
        }
    }
}

/**
 * 在 IO 线程运行重新编号并保存的步骤（finishFrameDelete 等），然后让帧表指向 frameName(i)、选中下标留在范围内、
 * 刷新缩略图与洋葱皮；编号或保存失败时提示。
 */
private suspend fun renumbered(ctx: Context, st: ShootState, dir: File, step: suspend (Ref.BooleanRef, Ref.BooleanRef) -> Unit): Boolean {
    // The step reports through these two refs; renumbered reads them only after it returns, to
    // decide whether to warn.
    val renumFailed = Ref.BooleanRef()
    val metaSaved = Ref.BooleanRef()
    withContext(Dispatchers.IO) { step(renumFailed, metaSaved) }
    // Each frame is pointed at frameName(i) for its new position, so its file follows its index
    // after removals or appends.
    st.frameList.forEachIndexed { i, f -> f.file = File(dir, frameName(i)) }
    // This keeps the selection in range after frames are removed; on an emptied list lastIndex is
    // -1, so selectedIndex becomes -1.
    st.selectedIndex.intValue = st.selectedIndex.intValue.coerceAtMost(st.frameList.lastIndex)
    // Bumping layersVersion also makes PlaybackView redraw the frame at the selected index.
    st.layersVersion.intValue++
    updateOnion(st.frameList, st.onionViewRef, st.onionEnabled, st.selectedIndex, st.onionAlpha, st.holder)
    if (renumFailed.element || !metaSaved.element) Toast.makeText(ctx, "帧文件重新编号或保存失败", Toast.LENGTH_SHORT).show()
    // It returns true even after a renumbering or save problem, which has its own message, so
    // runEdit does not add 操作失败.
    return true
}

/** 删除选中帧（未选中时最后一帧）：先改名为 .del，成功后移出帧表、删文件并重新编号。 */
private fun deleteFrame(ctx: Context, st: ShootState, scope: CoroutineScope) {
    // The target is fixed before the edit starts, so a later change of selection does not move it.
    val idx = targetIndex(st)
    val removed = st.frameList.getOrNull(idx) ?: return
    runEdit(ctx, st, scope, "正在删除帧…", 1) { proj, dir ->
        if (!withContext(Dispatchers.IO) { markFrameDeleted(dir, removed, st.busyProgCounter, st.cancelFlag) }) return@runEdit false
        // The frame leaves the list only after its file was marked; a failed or cancelled mark
        // returns false before this line, leaving the list unchanged.
        st.frameList.removeAt(idx)
        renumbered(ctx, st, dir) { r, m -> finishFrameDelete(dir, removed, st.frameList, r, proj, m, ctx) }
    }
}

/** 删除第 from..to 帧（0 起闭区间）；第一步失败或取消时文件已还原，帧表不变。 */
private fun deleteRange(ctx: Context, st: ShootState, scope: CoroutineScope, from: Int, to: Int) {
    // toList copies the subList view, because removeRange below would otherwise change removed
    // while the step still uses it.
    val removed = st.frameList.subList(from, to + 1).toList()
    runEdit(ctx, st, scope, "正在删除 ${removed.size} 帧…", removed.size) { proj, dir ->
        if (!withContext(Dispatchers.IO) { markRangeDeleted(removed, st.cancelFlag, dir, st.busyProgCounter) }) return@runEdit false
        // from..to is inclusive, so the end index passed to removeRange is to + 1.
        st.frameList.removeRange(from, to + 1)
        renumbered(ctx, st, dir) { r, m -> finishRangeDelete(removed, dir, st.frameList, r, proj, m, ctx) }
    }
}

/** 复制选中帧（未选中时最后一帧）到末尾。 */
private fun copyFrame(ctx: Context, st: ShootState, scope: CoroutineScope) {
    val src = st.frameList.getOrNull(targetIndex(st)) ?: return
    runEdit(ctx, st, scope, "正在复制帧…", 1) { proj, dir ->
        val copy = withContext(Dispatchers.IO) { copyFrameFiles(st.cancelFlag, src, dir, st.frameList, st.busyProgCounter) } ?: return@runEdit false
        // The copy is appended at the end, and every frame is then renumbered.
        st.frameList.add(copy)
        renumbered(ctx, st, dir) { r, m -> renumberFrames(st.frameList, dir, r, proj, m, ctx) }
    }
}

/** 复制第 from..to 帧（0 起闭区间）到末尾；任何一帧失败或取消时不留副本。 */
private fun copyRange(ctx: Context, st: ShootState, scope: CoroutineScope, from: Int, to: Int) {
    // The progress total is the number of frames in the inclusive range: from 2 to 4 gives 3.
    runEdit(ctx, st, scope, "正在复制 ${to - from + 1} 帧…", to - from + 1) { proj, dir ->
        val copies = withContext(Dispatchers.IO) { copyRangeFrames(from, to, st.cancelFlag, st.frameList, dir, st.busyProgCounter) } ?: return@runEdit false
        // copyRangeFrames yields null when any copy failed or was cancelled, so copies are added
        // only as a whole.
        st.frameList.addAll(copies)
        renumbered(ctx, st, dir) { r, m -> finishRangeCopy(st.frameList, dir, r, proj, m, ctx) }
    }
}

/** 把选取的图片作为新帧追加到末尾。 */
private fun importImage(ctx: Context, st: ShootState, scope: CoroutineScope, uri: Uri) {
    // A total of 0 shows the busy overlay without progress or a cancel action.
    runEdit(ctx, st, scope, "正在导入图片…", 0) { proj, dir ->
        val frame = withContext(Dispatchers.IO) { runCatching { ImageFrameImporter(ctx, uri, dir, st.frameList).importFrame() }.getOrNull() } ?: return@runEdit false
        // Any exception from ImageFrameImporter becomes null and so a 操作失败 message; otherwise the
        // frame goes to the end of the list.
        st.frameList.add(frame)
        renumbered(ctx, st, dir) { r, m -> finishImageImport(dir, st.frameList, r, proj, m, ctx) }
    }
}
