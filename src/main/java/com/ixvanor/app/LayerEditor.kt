/*
 * Shoot screen: the layer editor. The 图层 button opens it over the current frame (the selected one,
 * else the last). Its canvas keeps the frame's aspect and shows the frame with the layers active on it,
 * drawn in Compose (text and stickers as Text or the sticker asset, images from the project's assets,
 * brush strokes through drawStrokesCompose); the pointer handlers select, drag and draw on it.
 * Below it: buttons that add text, sticker, image and brush layers, and the fields of the selected
 * layer that the renderer reads. 保存 runs SaveProjectAction; leaving with unsaved changes asks first.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import kotlin.math.roundToInt
import com.ixvanor.app.ui.theme.BrandOrange

private val layerFonts = listOf("sans", "serif", "mono", "cursive")

/** 图层按钮：至少有一帧时打开编辑器。 */
@Composable
internal fun RowScope.LayerTools(st: ShootState) {
    // The button is enabled only while frameList has at least one frame. Clicking it closes the
    // sticker grid and the layer list and clears the selection before opening, so the editor
    // always starts with no overlay and no selected layer.
    TextButton(enabled = st.frameList.isNotEmpty(), onClick = {
        st.showStickers.value = false; st.showLayerPanel.value = false; st.editorSelId.value = null
        st.editorOpen.value = true
    }) { Text("图层", color = if (st.frameList.isNotEmpty()) Color.White else Color.Gray) }
}

/** 编辑器：editorOpen 时铺满拍摄页，编辑当前帧（选中帧，否则最后一帧）上的图层。 */
@Composable
internal fun LayerEditor(st: ShootState) {
    // Nothing is shown unless three things hold: the editor flag is set, a project is loaded, and
    // targetIndex gives a frame index of zero or more.
    val proj = st.currentProject.value
    val idx = targetIndex(st)
    if (st.editorOpen.value && proj != null && idx >= 0) EditorScreen(st, proj, idx)
}

/** 图层在该帧是否显示：与 drawLayersTo 的筛选相同。 */
private fun activeOn(l: LayerInfo, frame: Int) = l.visible && frame >= l.startFrame && (l.endFrame == -1 || frame <= l.endFrame)

@Composable
private fun EditorScreen(st: ShootState, proj: ProjectInfo, idx: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 打开时的版本号；之后任何改动都会使 editorVersion 增加
    val savedVersion = remember { st.editorVersion.intValue }
    val drawing = remember { mutableStateOf(false) }
    // A cancelled picker returns a null uri and adds nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) addImageLayer(ctx, st, proj, uri) }
    // With unsaved changes, leaving only raises the save prompt and the editor stays open.
    // Otherwise it closes at once and clears the selection. The back gesture and the 关闭 button
    // share this lambda.
    val leave = {
        if (st.editorVersion.intValue != savedVersion) st.showSavePrompt.value = true
        else { st.editorOpen.value = false; st.editorSelId.value = null }
    }
    BackHandler(onBack = leave)
    Column(Modifier.fillMaxSize().background(Color(0xFF1E1E1E)).pointerInput(Unit) { }.statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = leave) { Text("关闭", color = Color.White) }
            Text("图层 · 第 ${idx + 1} 帧", color = Color.White, fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { st.showLayerPanel.value = !st.showLayerPanel.value }) { Text("图层列表", color = Color.White) }
            // busyMsg is set before the save coroutine is launched, so the busy text appears while
            // SaveProjectAction runs.
            TextButton(onClick = {
                st.busyMsg.value = "正在保存…"
                scope.launch(block = SaveProjectAction(ctx, proj, st.busyMsg, st.layersVersion, st.editorOpen, st.editorSelId))
            }) { Text("保存", color = BrandOrange) }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            EditorCanvas(st, proj, idx, drawing.value, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Chip("文字") { addLayer(st, proj, "text", "文字") }
            Chip("贴纸", st.showStickers.value) { st.showStickers.value = !st.showStickers.value }
            // When the picker returns, addImageLayer turns the chosen image into a layer.
            Chip("图片") { picker.launch("image/*") }
            // A brush layer takes the current brush colour. Drawing mode turns on at once, so the
            // new layer, which addLayer has selected, can be drawn on right away.
            Chip("画笔") { addLayer(st, proj, "brush", "", color = st.brushColor.value); drawing.value = true }
        }
        // This read subscribes the column to editorVersion, so the fields below recompose after
        // every edit, even when the selected layer object itself stays the same.
        st.editorVersion.intValue
        proj.layers.firstOrNull { it.id == st.editorSelId.value }?.let { LayerFields(st, proj, it, idx, drawing, ctx) }
    }
    // These overlays follow the Column in code order, so they are drawn on top of the editor.
    if (st.showStickers.value) StickerGrid(st, proj, ctx)
    if (st.showLayerPanel.value) LayerPanel(st, proj)
    if (st.showSavePrompt.value) AlertDialog(
        onDismissRequest = { st.showSavePrompt.value = false },
        title = { Text("保存修改？") },
        text = { Text("图层有未保存的修改") },
        confirmButton = {
            TextButton(onClick = {
                st.busyMsg.value = "正在保存…"
                scope.launch(block = SaveAndExitAction(ctx, proj, st.layersVersion, st.busyMsg, st.showSavePrompt, st.editorOpen, st.editorSelId))
            }) { Text("保存并退出") }
        },
        dismissButton = {
            TextButton(onClick = {
                // 不保存：图层改回 project.json 中的样子
                runCatching { parseLayers(JSONObject(File(projectDir(ctx, proj.id), "project.json").readText())) }
                    .onSuccess { proj.layers.clear(); proj.layers.addAll(it); st.layerXY.clear() }
                st.showSavePrompt.value = false; st.editorOpen.value = false; st.editorSelId.value = null
            }) { Text("不保存") }
        },
    )
}

/**
 * 画布（w × h 像素内按帧的宽高比放置）：帧图与该帧上显示的图层。点空白处取消选中；画笔层在笔迹附近
 * 点按选中；选中画笔层且处于绘制时，整块画布交给 BrushStrokeHandler。
 */
@Composable
private fun EditorCanvas(st: ShootState, proj: ProjectInfo, idx: Int, drawing: Boolean, maxW: Float, maxH: Float) {
    // The frame bitmap is looked up again only when idx changes.
    val bmp = remember(idx) { ensureFrameBitmap(st.frameList[idx]) }
    // With no bitmap, the canvas falls back to a 16:9 shape.
    val aspect = if (bmp != null) bmp.width.toFloat() / bmp.height else 16f / 9f
    // This is the largest box with the frame's aspect ratio that fits the space. For a 16:9 frame
    // in 1080×900 px, maxH × aspect = 1600, so w = 1080 and h = 607.5. In 1080×400 px, w = 711.1
    // and h = 400.
    val w = minOf(maxW, maxH * aspect)
    val h = w / aspect
    val density = LocalDensity.current
    // This read makes the canvas recompose after any edit, so the filtered layer lists below are
    // rebuilt.
    st.editorVersion.intValue
    // Audio layers are never drawn on the canvas. Only layers that activeOn accepts for this frame
    // are kept.
    val layers = proj.layers.filter { it.type != "audio" && activeOn(it, idx) }
    val brushes = layers.filter { it.type == "brush" }
    val clear = remember { CanvasClearSelectionHandler(st.editorSelId) }
    // There is one handler per brush layer on this frame. The list is rebuilt when the brush list
    // or the canvas size changes, because each handler holds w and h.
    val near = remember(brushes, w, h) { brushes.map { CanvasBodyPointerHandler(it, w, h, density.density, st.editorSelId) } }
    var mod = Modifier.size(with(density) { w.toDp() }, with(density) { h.toDp() }).clipToBounds().background(Color.Black)
        .pointerInput(clear, clear)
    near.forEach { mod = mod.pointerInput(it, it) }
    Box(mod.testTag("editor-canvas")) {
        if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        // drawLayer is non-null only when drawing is on and the selected layer is a brush layer
        // shown on this frame. Selecting a text layer therefore stops any drawing overlay.
        val drawLayer = brushes.firstOrNull { it.id == st.editorSelId.value }?.takeIf { drawing }
        layers.forEach { l ->
            key(l.id) {
                if (l.type == "brush") Canvas(Modifier.fillMaxSize()) {
                    // Reading strokeTick inside the draw block makes the brush layer redraw on
                    // each tick while a stroke is drawn, without recomposing the whole canvas.
                    st.strokeTick.intValue
                    drawStrokesCompose(size.width, size.height, l.strokes)
                    // The in-progress stroke is drawn only on the layer being drawn, compared by
                    // identity, so it shows before it is committed to strokes.
                    if (l === drawLayer) st.pendingStroke.value?.let { drawStrokesCompose(size.width, size.height, listOf(it)) }
                } else LayerBox(st, proj, l, proj.layers.indexOf(l), w, h)
            }
        }
        // The overlay comes after all layers, so it covers the whole canvas and takes the pointer
        // input while drawing. Layers cannot be dragged until drawing is turned off.
        if (drawLayer != null) {
            val brush = remember(drawLayer, w, h) {
                BrushStrokeHandler(w, h, st.brushColor, st.brushWidth, st.pendingStroke, st.strokeTick, drawLayer, st.editorVersion)
            }
            Box(Modifier.fillMaxSize().pointerInput(brush, brush))
        }
    }
}

/** 一个文字 / 贴纸 / 图片图层：中心在 (x, y)，按 rotate、flipH 变换；拖动移动，点按选中。 */
@Composable
private fun LayerBox(st: ShootState, proj: ProjectInfo, l: LayerInfo, index: Int, w: Float, h: Float) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    st.editorVersion.intValue
    // The drag handler holds w and h, so it is rebuilt when the canvas size changes.
    val drag = remember(l, w, h) { LayerDragHandler(l, st.editorSelId, w, h, st.layerXY, st.editorVersion) }
    val tap = remember(l) { LayerTapSelectHandler(l, st.editorSelId) }
    // Decoding is cached per type and content. A sticker whose content is not a key in
    // EMOJI_STICKER_ASSETS gets no bitmap and falls through to text. A failed image decode also
    // leaves img null.
    val img = remember(l.type, l.content) {
        val asset = if (l.type == "sticker") EMOJI_STICKER_ASSETS[l.content] else null
        when {
            asset != null -> runCatching { ctx.assets.open(asset).use { BitmapFactory.decodeStream(it) } }.getOrNull()
            l.type == "image" -> BitmapFactory.decodeFile(File(projectAssetsDir(ctx, proj.id), l.content).absolutePath)
            else -> null
        }
    }
    val selected = st.editorSelId.value == l.id
    Box(Modifier
        .layout { m, _ ->
            val p = m.measure(Constraints())
            // 拖动中的位置读自 layerXY（读状态，拖动时重新摆放）；没拖过的层用自身的 x、y
            val (x, y) = st.layerXY[l.id] ?: (l.x to l.y)
            // Positions are fractions of the canvas, and the child is centred on them. With x =
            // 0.5, w = 800 and a 100 px wide child, the left edge is 400 − 50 = 350.
            layout(p.width, p.height) { p.place((x * w - p.width / 2f).roundToInt(), (y * h - p.height / 2f).roundToInt()) }
        }
        .graphicsLayer { st.editorVersion.intValue; rotationZ = l.rotate; scaleX = if (l.flipH) -1f else 1f }
        .border(1.dp, if (selected) BrandOrange else Color.Transparent)
        .pointerInput(drag, drag).pointerInput(tap, tap).testTag("layer-$index")) {
        if (img != null) {
            // 贴纸高 = 1.5 × fontSize × 帧高，图片高 = scale × 帧高，宽随图片比例
            val ih = if (l.type == "image") l.scale * h else l.fontSize * h * 1.5f
            Image(img.asImageBitmap(), null, Modifier.size(with(density) { (ih * img.width / img.height).toDp() }, with(density) { ih.toDp() }))
        } else if (l.type != "image") {
            // The layer colour is stored as a string for parseColor, for example "#FFFFFF", the
            // default in addLayer.
            Text(l.content, color = Color(android.graphics.Color.parseColor(l.color)), fontFamily = layerFontFamily(l.font),
                fontSize = with(density) { (l.fontSize * h).toSp() }, softWrap = false)
        }
    }
}

/** 选中图层的可编辑项：渲染时读取的字段。 */
@Composable
private fun LayerFields(st: ShootState, proj: ProjectInfo, l: LayerInfo, idx: Int, drawing: MutableState<Boolean>, ctx: Context) {
    st.editorVersion.intValue
    // Every change goes through edit. edit runs the change and then increments editorVersion,
    // which both recomposes the readers and marks the editor as unsaved.
    val edit = { f: () -> Unit -> f(); st.editorVersion.intValue++ }
    val last = st.frameList.lastIndex
    Column(Modifier.fillMaxWidth().heightIn(max = 200.dp).verticalScroll(rememberScrollState()).padding(horizontal = 4.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            Chip(if (l.visible) "隐藏" else "显示") { edit { l.visible = !l.visible } }
            if (l.type == "brush") {
                Chip("绘制", drawing.value) { drawing.value = !drawing.value }
                Chip("完成笔迹") { edit { finishBrush(ctx, st, proj, l, idx) } }
            } else {
                // Each tap divides by 1.2. Image scale stops at 0.05 and font size at 0.02, for
                // example 0.3 → 0.25. 放大 multiplies by 1.2, up to 2 and 0.5.
                Chip("缩小") { edit { if (l.type == "image") l.scale = (l.scale / 1.2f).coerceAtLeast(0.05f) else l.fontSize = (l.fontSize / 1.2f).coerceAtLeast(0.02f) } }
                Chip("放大") { edit { if (l.type == "image") l.scale = (l.scale * 1.2f).coerceAtMost(2f) else l.fontSize = (l.fontSize * 1.2f).coerceAtMost(0.5f) } }
                // The value stays within one turn, but Kotlin's % keeps the sign, so turning left
                // from 0 gives −15 instead of 345.
                Chip("左转") { edit { l.rotate = (l.rotate - 15f) % 360f } }
                Chip("右转") { edit { l.rotate = (l.rotate + 15f) % 360f } }
                Chip("翻转", l.flipH) { edit { l.flipH = !l.flipH } }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // startFrame is stored 0-based and shown 1-based.
            Text("从第 ${l.startFrame.coerceAtLeast(0) + 1} 帧", color = Color.White, fontSize = 13.sp)
            Chip("-") { edit { l.startFrame = (l.startFrame - 1).coerceAtLeast(0) } }
            // The start can never pass the end frame, or the last frame when the end is open.
            Chip("+") { edit { l.startFrame = (l.startFrame + 1).coerceAtMost(if (l.endFrame == -1) last else l.endFrame) } }
            Text(if (l.endFrame == -1) "到最后" else "到第 ${l.endFrame + 1} 帧", color = Color.White, fontSize = 13.sp)
            // endFrame −1 means "to the last frame". Decrementing it first counts it as last + 1.
            // With last = 9, −1 becomes 10 − 1 = 9. The result never drops below the start frame.
            Chip("-") { edit { l.endFrame = ((if (l.endFrame == -1) last + 1 else l.endFrame) - 1).coerceAtLeast(l.startFrame.coerceAtLeast(0)) } }
            // Stepping up from the last frame, or from beyond it, returns to the open end, −1.
            Chip("+") { edit { l.endFrame = if (l.endFrame == -1 || l.endFrame >= last) -1 else l.endFrame + 1 } }
        }
        if (l.type == "text") {
            // Every keystroke counts as an edit and marks the editor as unsaved.
            OutlinedTextField(value = l.content, onValueChange = { v -> edit { l.content = v } }, singleLine = true,
                textStyle = TextStyle(color = Color.White), modifier = Modifier.fillMaxWidth().testTag("layer-content"))
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                layerColors.forEach { c -> Chip(layerColorName(c), l.color == c, swatch = Color(android.graphics.Color.parseColor(c))) { edit { l.color = c } } }
            }
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                layerFonts.forEach { f -> Chip(layerFontName(f), l.font == f) { edit { l.font = f } } }
            }
        }
        if (l.type == "brush") {
            // 新笔迹的颜色与粗细
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // Brush colour and width apply to new strokes only. They change state without
                // edit, so they do not mark the layer as unsaved.
                layerColors.forEach { c -> Chip(layerColorName(c), st.brushColor.value == c, swatch = Color(android.graphics.Color.parseColor(c))) { st.brushColor.value = c } }
            }
            Row {
                // Widths are compared by exact float equality. A chip is highlighted only when
                // brushWidth holds one of these three values.
                listOf("细" to 0.005f, "中" to 0.01f, "粗" to 0.02f).forEach { (n, v) -> Chip(n, st.brushWidth.value == v) { st.brushWidth.value = v } }
            }
        }
    }
}

/** 贴纸选择：EMOJI_STICKER_ASSETS 的表格，每格是 GridItemContent（点选即 AddStickerAction）。 */
@Composable
private fun StickerGrid(st: ShootState, proj: ProjectInfo, ctx: Context) {
    // The keys are copied to a list once, so grid indices stay stable for GridItemContent.
    val items = remember { EMOJI_STICKER_ASSETS.keys.toList() }
    // The cell content is rebuilt only when the project object changes.
    val cell = remember(proj) { GridItemContent(items, proj, st.selectedIndex, st.editorSelId, st.editorVersion, st.showStickers, ctx) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A tap on the dimmed backdrop, outside the grid, closes the picker.
        Box(Modifier.matchParentSize().background(Color(0x99000000)).clickable { st.showStickers.value = false })
        LazyVerticalGrid(GridCells.Adaptive(64.dp), Modifier.padding(24.dp).background(Color.White, RoundedCornerShape(12.dp)).testTag("stickers")) {
            itemsIndexed(items) { index, _ -> cell(this, index) }
        }
    }
}

/** 图层列表：点一行即 SelectLayerAction。 */
@Composable
private fun LayerPanel(st: ShootState, proj: ProjectInfo) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(Modifier.matchParentSize().background(Color(0x99000000)).clickable { st.showLayerPanel.value = false })
        Column(Modifier.padding(24.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp).verticalScroll(rememberScrollState())) {
            Text("图层", fontSize = 16.sp)
            // Audio layers have their own list and are left out here.
            val visual = proj.layers.filter { it.type != "audio" } // 音频图层在「音频」列表里
            if (visual.isEmpty()) Text("还没有图层", color = Color.Gray)
            visual.forEach { l ->
                val name = when (l.type) { "text" -> "文字"; "sticker" -> "贴纸"; "image" -> "图片"; "brush" -> "画笔"; else -> l.type }
                TextButton(onClick = SelectLayerAction(l, st.editorSelId, st.showLayerPanel)) {
                    // Only text and sticker layers show their content in the label. Hidden layers
                    // get a marker.
                    Text("$name ${if (l.type == "text" || l.type == "sticker") l.content else ""}${if (l.visible) "" else "（隐藏）"}")
                }
            }
        }
    }
}

/** 小按钮；on 时橙色描边，swatch 为颜色色块。 */
@Composable
private fun Chip(label: String, on: Boolean = false, swatch: Color? = null, onClick: () -> Unit) {
    // When on is true, both the border and the label turn orange.
    Row(Modifier.padding(2.dp).border(1.dp, if (on) BrandOrange else Color.Gray, RoundedCornerShape(6.dp)).clickable(onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        if (swatch != null) Box(Modifier.size(12.dp).background(swatch).border(1.dp, Color.Gray))
        Text(label, color = if (on) BrandOrange else Color.White, fontSize = 13.sp, modifier = Modifier.padding(start = if (swatch != null) 4.dp else 0.dp))
    }
}

/** 新图层落在 nextLayerSlot，从当前选中帧开始，并被选中。 */
private fun addLayer(st: ShootState, proj: ProjectInfo, type: String, content: String, color: String = "#FFFFFF", scale: Float = 1f) {
    // nextLayerSlot gives the position of the new layer.
    val (x, y) = nextLayerSlot(proj)
    val l = LayerInfo(id = "L${System.currentTimeMillis()}", type = type, content = content, x = x, y = y, scale = scale,
        color = color, startFrame = st.selectedIndex.intValue.coerceAtLeast(0))
    proj.layers.add(l)
    st.editorSelId.value = l.id
    // Selecting the new layer shows its fields at once. The version bump marks it unsaved.
    st.editorVersion.intValue++
}

/** 选好的图片复制进项目 assets 目录，成为一个图片图层（content = 文件名）。 */
private fun addImageLayer(ctx: Context, st: ShootState, proj: ProjectInfo, uri: Uri) {
    // The extension comes from the content's MIME type, with "jpg" when none is known.
    val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(ctx.contentResolver.getType(uri)) ?: "jpg"
    val f = File(projectAssetsDir(ctx, proj.id), "img_${System.currentTimeMillis()}.$ext")
    // A null input stream throws inside runCatching, so it counts as a failed copy.
    val copied = runCatching { ctx.contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } } }.isSuccess
    // Only the bounds are decoded, to check that the file is a readable image without loading its
    // pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    if (copied) BitmapFactory.decodeFile(f.absolutePath, bounds)
    // If the copy failed, no decode is run and outWidth stays non-positive. Any partly copied file
    // is deleted.
    if (bounds.outWidth <= 0) {
        f.delete()
        Toast.makeText(ctx, "无法读取该图片", Toast.LENGTH_SHORT).show()
        return
    }
    // An image layer starts at 0.3 of the frame's height.
    addLayer(st, proj, "image", f.name, scale = 0.3f)
}

/**
 * 完成笔迹：画笔层的笔迹按帧图尺寸经 strokesToPng 存成 PNG，该层改为图片层，中心在笔迹包围盒中心
 * （brushBoundsN），高度取 PNG 的高度（含 strokesToPng 留的边）占帧高的比例。
 */
private fun finishBrush(ctx: Context, st: ShootState, proj: ProjectInfo, l: LayerInfo, idx: Int) {
    val bmp = ensureFrameBitmap(st.frameList[idx])
    val bb = brushBoundsN(l)
    // Without a frame bitmap, strokes are rendered for a 960×540 frame.
    val cw = (bmp?.width ?: 960).toFloat(); val ch = (bmp?.height ?: 540).toFloat()
    val name = if (bb != null) strokesToPng(ctx, proj, l, cw, ch) else null
    // Either no bounds or a failed PNG write leaves the layer as a brush layer and shows a toast.
    if (bb == null || name == null) { Toast.makeText(ctx, "还没有笔迹", Toast.LENGTH_SHORT).show(); return }
    val png = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Only the PNG's size is read. Its height sets the layer's scale below.
    BitmapFactory.decodeFile(File(projectAssetsDir(ctx, proj.id), name).absolutePath, png)
    l.type = "image"; l.content = name
    // The layer is centred on the stroke bounds, read as pairs from bb: [0]/[2] for x and [1]/[3]
    // for y. With bb = [0.2, 0.3, 0.6, 0.5], the centre is (0.4, 0.4).
    l.x = (bb[0] + bb[2]) / 2f; l.y = (bb[1] + bb[3]) / 2f
    // This is the same height rule LayerBox uses for images. A 270 px tall PNG on a 540 px frame
    // gives scale 0.5.
    l.scale = png.outHeight / ch
    // The strokes are cleared because the PNG now holds them. The layer stays selected, now as an
    // image layer.
    l.strokes.clear()
    st.editorSelId.value = l.id
}
