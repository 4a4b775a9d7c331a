/*
 * Shoot screen: export, ZIP share and LAN share, and the list screen's export dialog.
 * 生成视频 asks for the frame rate, runs exportVideo behind the busy overlay (取消 cancels the run)
 * and shows where the video went. 打包分享 zips the project behind the busy overlay and opens the
 * share chooser. 内网共享 serves the project folder on the LAN and announces it, showing the
 * address and the network state until it is turned off.
 */
package com.ixvanor.app

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.ixvanor.app.ui.theme.BrandOrange

/** 可选帧率。 */
private val EXPORT_FPS = listOf(8, 12, 15, 24, 30)

/** Toolbar buttons of this part: 生成视频 (with its fps dialog and run), 打包分享, 内网共享 (on / off). */
@Composable
internal fun RowScope.ShareTools(st: ShootState) {
    // The context is read during composition and captured by the export coroutine, the zip job and
    // the LAN server started from the buttons below.
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when ShareTools leaves the composition,
    // and a running export is cancelled with them.
    val scope = rememberCoroutineScope()
    // askFps only opens ExportFpsDialog. It is reset both when the dialog is dismissed and when a
    // rate is chosen.
    var askFps by remember { mutableStateOf(false) }
    // Taps are ignored while exporting is true or the frame list is empty. The dialog therefore
    // never opens for an empty project, and a second export cannot start while one runs.
    TextButton(onClick = { if (!st.exporting.value && st.frameList.isNotEmpty()) askFps = true }) { Text("生成视频", color = Color.White) }
    val p = st.currentProject.value
    // The onGo lambda captures the p of this composition, so the export uses the project that was
    // current when 生成 was tapped.
    if (askFps && p != null) ExportFpsDialog(p.fps, onDismiss = { askFps = false }) { fps ->
        askFps = false
        // exporting is set before the job starts, so the guard on the 生成视频 button holds from the
        // first moment of the run.
        st.exporting.value = true
        // showBusy is given the frame list's size. During the run, the callback below writes
        // exportVideo's own frame count into busyProgTotal.
        st.showBusy("正在生成视频…", true, st.frameList.size)
        // exportVideo switches to Dispatchers.IO itself, so the progress callback runs on an IO
        // thread. The lines after exportVideo run back on this scope's dispatcher.
        val job = scope.launch {
            // exportVideo wraps its work in runCatching, so a cancel or a failure comes back as a
            // failed Result instead of ending this block. hideBusy and exportFinished therefore
            // still run.
            val r = exportVideo(ctx, p, fps) { done, total -> st.busyProgCounter.set(done); st.busyProgTotal.intValue = total }
            st.hideBusy()
            exportFinished(st.frameList, st.holder, r, st.exporting, st.exportResult, st.exportFailed)
        }
        // The cancel action can only be set after launch returns the job. Cancelling the job stops
        // exportVideo at its next per-frame check.
        st.busyCancelAction.value = { job.cancel() }
    }
    TextButton(onClick = {
        if (p == null || st.zipping.value) return@TextButton
        st.zipping.value = true; st.zipCancel.value = false
        st.showBusy("正在打包…", true) { st.zipCancel.value = true }
        scope.launch(Dispatchers.IO) {
            // This runs on Dispatchers.IO. zipping was set true and zipCancel false before the
            // launch, and the overlay's cancel callback sets zipCancel true. The zipping check at
            // the top of this onClick blocks a second zip while one runs.
            zipProjectForShare(ctx, p.name, p.id, st.busyProgCounter, st.busyProgTotal, st.busyProgLabel, st.zipCancel,
                st.zipping, st.busyMsg, st.busyProgActive, st.busyCancelAction)
        }
    }) { Text("打包分享", color = Color.White) }
    // The button toggles: while sharing, it stops both services. Otherwise it needs lanIp and
    // starts the file server first, so server.port is known for the announced address. The beacon
    // gets the project's uuid, or its id when the uuid is blank.
    TextButton(onClick = {
        if (p == null) return@TextButton
        if (st.lanRunning.value) { stopLanShare(st); return@TextButton }
        val ip = lanIp ?: run { Toast.makeText(ctx, "没有局域网地址，请先连接 WiFi", Toast.LENGTH_SHORT).show(); return@TextButton }
        val server = LanFileServer(projectDir(ctx, p.id), p.name).also { it.start() }
        st.lanServer.value = server
        st.lanBeacon.value = startShareBeacon("http://$ip:${server.port}", p.name, st.frameList.size, p.uuid.ifBlank { p.id })
        st.lanRunning.value = true
    }) { Text(if (st.lanRunning.value) "内网共享:开" else "内网共享", color = Color.White) }
}

/** 停止内网共享的广播与文件服务。 */
private fun stopLanShare(st: ShootState) {
    // The beacon is stopped before the file server. Each holder is cleared, so ShareDialogs, which
    // needs both lanRunning and a server, hides the card on the next composition.
    st.lanBeacon.value?.stop(); st.lanBeacon.value = null
    st.lanServer.value?.stop(); st.lanServer.value = null
    st.lanRunning.value = false
}

/** Dialogs of this part: the export result, and the LAN share card while it runs. */
@Composable
internal fun BoxScope.ShareDialogs(st: ShootState) {
    val ctx = LocalContext.current
    // This screen passes an empty onClose, so confirming only clears exportResult and
    // exportFailed.
    ExportResultDialog(st.exportResult, st.exportFailed) {}
    val server = st.lanServer.value
    if (st.lanRunning.value && server != null) {
        Column(Modifier.align(Alignment.TopEnd).padding(top = 96.dp, end = 8.dp).width(280.dp)
            .background(Color.White, RoundedCornerShape(12.dp)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("内网共享中：对方在「项目管理」里输入下面的地址导入", fontSize = 12.sp)
            // The address is rebuilt from lanIp on each composition, whereas the beacon received
            // the address built when sharing started.
            Text("http://$lanIp:${server.port}", fontSize = 15.sp, color = BrandOrange)
            // The network state is read once when the card first composes, and again only through
            // NetInfoCard's onRefresh. It starts over each time the card leaves and re-enters the
            // composition.
            val net = remember { mutableStateOf(readNetState(ctx)) }
            NetInfoCard(net.value, onRefresh = { net.value = readNetState(ctx) })
        }
    }
}

/** 生成视频 - 选择帧率：固定档位或自定义（1–60）；生成时交出帧率。 */
@Composable
private fun ExportFpsDialog(initial: Int, onDismiss: () -> Unit, onGo: (Int) -> Unit) {
    var fps by remember { mutableIntStateOf(initial) }
    // A rate without a chip opens in custom mode: for a project at 10 fps, custom is true and the
    // field shows 10.
    var custom by remember { mutableStateOf(initial !in EXPORT_FPS) }
    var typed by remember { mutableStateOf(initial.toString()) }
    // chosen is null when the custom text is empty or outside 1..60, which disables 生成. For
    // example, 0 and 75 give null and 60 gives 60. In chip mode chosen is the chip's value.
    val chosen = if (custom) typed.toIntOrNull()?.takeIf { it in 1..60 } else fps
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ScreenSlots.exportFpsTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip shows as selected only outside custom mode. Choosing one leaves typed
                    // unchanged, so switching back to custom restores the earlier text.
                    EXPORT_FPS.forEach { f -> FilterChip(selected = !custom && fps == f, onClick = { fps = f; custom = false }, label = { Text("$f") }) }
                    FilterChip(selected = custom, onClick = { custom = true }, label = { Row(content = ScreenSlots.customFpsLabel) })
                }
                // Input is reduced to at most two digits, so 1a5 becomes 15. The 1..60 range is
                // enforced by chosen, not here.
                if (custom) OutlinedTextField(value = typed, onValueChange = { typed = it.filter(Char::isDigit).take(2) }, singleLine = true,
                    label = { Text("帧率（1–60）") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
        },
        confirmButton = { TextButton(onClick = { chosen?.let(onGo) }, enabled = chosen != null, content = ScreenSlots.generateLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = ScreenSlots.exportCancelLabel) }
    )
}

/** 生成结果：成功时显示视频存放位置，失败时显示 exportFailed；确定后清空两者并调用 onClose。 */
@Composable
private fun ExportResultDialog(exportResult: MutableState<Pair<String, Uri?>?>, exportFailed: MutableState<String?>, onClose: () -> Unit) {
    // The result's message takes precedence over the failure text. When both are null nothing is
    // composed, which keeps the dialog hidden until an export ends.
    val msg = exportResult.value?.first ?: exportFailed.value ?: return
    // Clearing both states makes the guard above return on the next composition, and then the
    // caller's onClose runs.
    val close = { exportResult.value = null; exportFailed.value = null; onClose() }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (exportResult.value != null) "生成完成" else "未生成视频") },
        text = { Text(msg) },
        confirmButton = { TextButton(onClick = close) { Text("确定") } }
    )
}

/** The list screen's export dialog for one project: fps choice, 正在生成视频… with progress and 取消, then the result. */
@Composable
internal fun ProjectExportDialog(project: ProjectInfo, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val exporting = remember { mutableStateOf(false) }
    val exportResult = remember { mutableStateOf<Pair<String, Uri?>?>(null) }
    val exportFailed = remember { mutableStateOf<String?>(null) }
    // Before the first callback the bar shows 0 of the project's stored frameCount. After that,
    // the pair comes from exportVideo.
    var progress by remember { mutableStateOf(0 to project.frameCount) }
    var job by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    when {
        // A result or failure is checked first, so it replaces the progress dialog as soon as it
        // is stored, even while exporting is still true.
        exportResult.value != null || exportFailed.value != null -> ExportResultDialog(exportResult, exportFailed, onClose)
        // An empty onDismissRequest keeps back presses and outside taps from closing the progress
        // dialog; only 取消 cancels the job.
        exporting.value -> AlertDialog(
            onDismissRequest = {},
            title = ScreenSlots.exportingTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // coerceAtLeast(1) keeps a zero total from dividing by zero: 0 of 0 shows 0
                    // instead of NaN.
                    LinearProgressIndicator(progress = { progress.first.toFloat() / progress.second.coerceAtLeast(1) })
                    Text("${progress.first} / ${progress.second}", fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton(onClick = { job?.cancel() }, content = ScreenSlots.exportCancelLabel) }
        )
        else -> ExportFpsDialog(project.fps, onDismiss = onClose) { fps ->
            exporting.value = true
            job = scope.launch {
                val r = exportVideo(ctx, project, fps) { done, total -> progress = done to total }
                // A fresh empty list and a new FrameHolder take the place of the shoot screen's
                // own frame list and holder, which this dialog does not have.
                exportFinished(mutableStateListOf(), FrameHolder(), r, exporting, exportResult, exportFailed)
            }
        }
    }
}
