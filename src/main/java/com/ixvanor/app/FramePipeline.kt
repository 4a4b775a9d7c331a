/*
 * Composites user-added layers (text, emoji stickers, imported images and freehand brush strokes)
 * onto animation frames, and provides the decoding, thumbnail and audio-mixing helpers around
 * that. drawLayersTo is the core: it copies the base bitmap, picks the layers active on the frame,
 * and draws each at positions and sizes stored as fractions of the frame, so one layer list fits
 * any resolution. Brush strokes are drawn by twin Android-canvas and Compose routines that share
 * the same normalized point format. Brush bitmaps are reused per layer id through the shared
 * brushCache.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Path as ComposePath
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

// 图层文字可选颜色
val layerColors = listOf("#FFFFFF","#FFEB3B","#F44336","#4CAF50","#2196F3","#FF80AB","#000000")
/**
 * Maps the stored font key to a Compose family; unknown keys, including an empty one, fall back to
 * sans-serif, as layerFontName and the canvas typeface choice in drawLayersTo also do.
 */
@Composable
fun layerFontFamily(font: String) = when (font) { "serif" -> FontFamily.Serif; "mono" -> FontFamily.Monospace; "cursive" -> FontFamily.Cursive; else -> FontFamily.SansSerif }
fun layerFontName(font: String) = when (font) { "serif" -> "宋体"; "mono" -> "等宽"; "cursive" -> "手写"; else -> "黑体" }
fun layerColorName(color: String) = when (color) { "#FFEB3B" -> "黄"; "#F44336" -> "红"; "#4CAF50" -> "绿"; "#2196F3" -> "蓝"; "#FF80AB" -> "粉"; "#000000" -> "黑"; else -> "白" }

// 新图层落点：四槽循环错开，叠放时不完全重叠
fun nextLayerSlot(project: ProjectInfo): Pair<Float,Float> {
    // Cycles through four vertical slots by layer count, so the fourth and eighth layers share a
    // slot: with 5 existing layers i is 1 and the new layer lands at (0.5, 0.44); with 3 it lands
    // at (0.5, 0.72).
    val i = project.layers.size % 4
    return Pair(0.5f, 0.30f + i * 0.14f)
}
/**
 * Creates the assets folder on first access, so callers can write into the returned directory
 * without checking for it.
 */
fun projectAssetsDir(ctx: Context, projectId: String): File = File(projectDir(ctx, projectId), "assets").also { if (!it.exists()) it.mkdirs() }

fun drawLayersTo(out: Canvas, base: Bitmap, ctx: Context, projectId: String, layers: List<LayerInfo>, frameIndex: Int) {
    out.drawBitmap(base, 0f, 0f, null)
    // A layer is active when the frame lies in startFrame..endFrame inclusive, with endFrame -1
    // meaning it runs to the last frame; hidden layers are skipped.
    layers.filter { it.visible && frameIndex >= it.startFrame && (it.endFrame == -1 || frameIndex <= it.endFrame) }.forEach { l ->
        val cx = base.width * l.x
        val cy = base.height * l.y
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        when (l.type) {
            "brush" -> {
                // Brush layers are pre-rasterized at full frame size and blitted at the origin, so
                // their x, y and rotation are not applied.
                out.drawBitmap(brushLayerBitmap(base.width, base.height, l), 0f, 0f, null)
                return@forEach
            }
            "image" -> {
                val file = File(projectAssetsDir(ctx, projectId), l.content)
                if (file.exists()) {
                    val img = BitmapFactory.decodeFile(file.absolutePath)
                    if (img != null) {
                        // Image height is scale times frame height and width follows the image
                        // aspect: a 400x200 image with scale 0.2 on a 1000-pixel-high frame draws
                        // 200 high by 400 wide.
                        val h = base.height * l.scale
                        val w = h * img.width.toFloat() / img.height
                        val dst = RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
                        val sc = out.save()
                        // Rotation and horizontal flip pivot on the layer centre by translating
                        // there, transforming, and translating back; save and restoreToCount keep
                        // the transform from leaking into later layers.
                        out.translate(cx, cy); out.rotate(l.rotate); out.scale(if (l.flipH) -1f else 1f, 1f); out.translate(-cx, -cy)
                        out.drawBitmap(img, null, dst, paint)
                        out.restoreToCount(sc)
                        if (img != base) img.recycle()
                    }
                }
            }
            "text", "sticker" -> {
                // 贴纸的 content 是 emoji，经 EMOJI_STICKER_ASSETS 映射到图片资产
                val stickerAsset = if (l.type == "sticker") EMOJI_STICKER_ASSETS[l.content] else null
                // An asset that cannot be opened or decoded yields null, so the sticker then
                // renders its emoji as text in the else branch.
                val bmp: Bitmap? = stickerAsset?.let { asset ->
                    runCatching { ctx.assets.open(asset).use { BitmapFactory.decodeStream(it) } }.getOrNull()
                }
                if (bmp != null) {
                    // 贴纸按 fontSize 的 1.5 倍高度绘制
                    val h = l.fontSize * base.height * 1.5f
                    val w = h * bmp.width.toFloat() / bmp.height
                    val sc = out.save()
                    out.translate(cx, cy); out.rotate(l.rotate); out.scale(if (l.flipH) -1f else 1f, 1f); out.translate(-cx, -cy)
                    out.drawBitmap(bmp, null, RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), paint)
                    out.restoreToCount(sc)
                } else {
                // fontSize is a fraction of frame height, so text keeps its relative size across
                // resolutions.
                val sizePx = l.fontSize * base.height
                paint.textSize = sizePx
                paint.color = Color.parseColor(l.color)
                paint.textAlign = Paint.Align.CENTER
                paint.typeface = Typeface.create(when (l.font) { "mono" -> "monospace"; "serif" -> "serif"; "cursive" -> "cursive"; else -> "sans-serif" }, Typeface.NORMAL)
                paint.setShadowLayer(sizePx * 0.08f, 0f, 0f, 0xC0000000.toInt())
                // Ascent is negative, so subtracting the average of ascent and descent moves the
                // baseline down enough to centre the glyphs vertically on cy.
                val baseY = cy - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
                val sc = out.save()
                out.translate(cx, cy); out.rotate(l.rotate); out.scale(if (l.flipH) -1f else 1f, 1f); out.translate(-cx, -cy)
                out.drawText(l.content, cx, baseY, paint)
                out.restoreToCount(sc)
                }
            }
        }
    }
}

// 画笔图层位图缓存（按图层 id）
val brushCache = ConcurrentHashMap<String, Bitmap>()

/**
 * Reuses the cached bitmap only when its size matches; a different frame size replaces the cache
 * entry for that layer id.
 */
fun brushLayerBitmap(w: Int, h: Int, layer: LayerInfo): Bitmap {
    var bmp = brushCache[layer.id]
    if (bmp == null || bmp.width != w || bmp.height != h) {
        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        brushCache[layer.id] = bmp
    }
    val c = Canvas(bmp)
    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    drawStrokesAndroid(c, layer.strokes, w.toFloat(), h.toFloat())
    return bmp
}

// 笔迹包围盒（归一化）
fun brushBoundsN(layer: LayerInfo): FloatArray? {
    // Bounds start inverted (left and top at 1, right and bottom at 0) so the first point sets
    // them; any stays false for a layer with no points, which returns null.
    var l = 1f; var t = 1f; var r = 0f; var b = 0f
    var any = false
    layer.strokes.forEach { s ->
        s.points.forEach { (px, py) ->
            any = true
            if (px < l) l = px; if (py < t) t = py
            if (px > r) r = px; if (py > b) b = py
        }
    }
    return if (any) floatArrayOf(l, t, r, b) else null
}

// 把刷子图层的笔迹栅格化裁切成 asset PNG，返回文件名
fun strokesToPng(ctx: Context, proj: ProjectInfo, layer: LayerInfo, canvasW: Float, canvasH: Float): String? {
    val bb = brushBoundsN(layer) ?: return null
    // Rasterizes at canvas size, at least 2x2, so the crop below works in the same pixel space as
    // the stroke coordinates.
    val cw = canvasW.toInt().coerceAtLeast(2); val ch = canvasH.toInt().coerceAtLeast(2)
    val tmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
    drawStrokesAndroid(Canvas(tmp), layer.strokes, cw.toFloat(), ch.toFloat())
    // Pads the crop by half the widest stroke plus 2 pixels so round caps are not clipped: width
    // 0.01 on a 1000-pixel canvas gives maxW 10 and pad 7.
    val maxW = (layer.strokes.maxOfOrNull { it.width * cw } ?: 4f).coerceAtLeast(4f)
    val pad = (maxW / 2f + 2).toInt()
    val l = (bb[0] * cw).toInt().coerceIn(0, cw - 1); val t = (bb[1] * ch).toInt().coerceIn(0, ch - 1)
    // Right and bottom are forced at least one pixel past left and top, so a single-point bounding
    // box still yields a non-empty region.
    val r = (bb[2] * cw).toInt().coerceIn(l + 1, cw); val bo = (bb[3] * ch).toInt().coerceIn(t + 1, ch)
    val x = (l - pad).coerceAtLeast(0); val y = (t - pad).coerceAtLeast(0)
    val w = (r + pad).coerceAtMost(cw) - x; val h = (bo + pad).coerceAtMost(ch) - y
    // Regions under 2 pixels in either dimension are rejected and the temporary bitmap is freed
    // before returning.
    if (w < 2 || h < 2) { tmp.recycle(); return null }
    val crop = Bitmap.createBitmap(tmp, x, y, w, h)
    tmp.recycle()
    // The file name is unique only by millisecond timestamp; the name, not the path, is returned
    // because image layers resolve content against the assets folder.
    val f = File(projectAssetsDir(ctx, proj.id), "brush_${System.currentTimeMillis()}.png")
    // A write exception or a false result from compress both give null.
    val ok = runCatching { FileOutputStream(f).use { crop.compress(Bitmap.CompressFormat.PNG, 100, it) } }.getOrDefault(false)
    crop.recycle()
    return if (ok) f.name else null
}

fun drawStrokesAndroid(c: Canvas, strokes: List<BrushStroke>, w: Float, h: Float) {
    strokes.forEach { s ->
        if (s.points.size < 2) return@forEach
        // Stroke width is a fraction of canvas width, while point coordinates scale by width and
        // height separately.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = s.width * w; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; color = Color.parseColor(s.color) }
        // 橡皮笔迹：CLEAR 模式在该位图自身上擦除
        if (s.erase) p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // Strokes with fewer than two points were skipped above, so the path always has at least
        // one segment.
        val path = Path().apply {
            val f = s.points.first(); moveTo(f.first * w, f.second * h)
            for (i in 1 until s.points.size) { val (px, py) = s.points[i]; lineTo(px * w, py * h) }
        }
        c.drawPath(path, p)
    }
}
// 命中测试：画笔层点"接近任一笔迹点"才算选中
fun nearBrushStroke(layer: LayerInfo, pos: Offset, w: Float, h: Float, density: Float): Boolean {
    // The radius is 12 density-independent pixels, squared to avoid a square root: at density 2.75
    // it is 33 px, so thr2 is 1089; only stroke points are tested, not the segments between them.
    val thr2 = (12f * density).let { it * it }
    layer.strokes.forEach { s ->
        s.points.forEach { (px, py) ->
            val dx = px * w - pos.x; val dy = py * h - pos.y
            if (dx * dx + dy * dy <= thr2) return true
        }
    }
    return false
}

/**
 * Mirrors drawStrokesAndroid for on-screen preview, so width, cap, join and erase behaviour must
 * stay in step with it.
 */
fun DrawScope.drawStrokesCompose(w: Float, h: Float, strokes: List<BrushStroke>) {
    strokes.forEach { s ->
        if (s.points.size < 2) return@forEach
        val path = ComposePath().apply {
            val f = s.points.first(); moveTo(f.first * w, f.second * h)
            for (i in 1 until s.points.size) { val (px, py) = s.points[i]; lineTo(px * w, py * h) }
        }
        // 橡皮笔迹用 BlendMode.Clear 擦除
        drawPath(path, androidx.compose.ui.graphics.Color(Color.parseColor(s.color)),
            style = Stroke(width = s.width * w, cap = StrokeCap.Round, join = StrokeJoin.Round),
            blendMode = if (s.erase) BlendMode.Clear else BlendMode.SrcOver)
    }
}
// 把命中该帧的可见图层烧进一张新帧图
fun renderFrameWithLayers(ctx: Context, base: Bitmap, projectId: String, layers: List<LayerInfo>, frameIndex: Int): Bitmap {
    // Draws into a fresh bitmap, so the caller's base frame is never modified.
    val out = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
    drawLayersTo(Canvas(out), base, ctx, projectId, layers, frameIndex)
    return out
}

// 解码缩略图（无缩略图文件时由原帧缩成 160x90），该帧有非音频图层时再烧入图层
fun decodeThumbWithLayersBlocking(frameIndex: Int, fr: AnimFrame, proj: ProjectInfo?, ctx: Context): Bitmap? {
    // A stored thumbnail is used as is; otherwise the full frame is stretched to exactly 160x90
    // regardless of its aspect.
    val thumb = if (fr.thumbFile.exists()) {
        BitmapFactory.decodeFile(fr.thumbFile.absolutePath)
    } else {
        runCatching {
            val full = BitmapFactory.decodeFile(fr.file.absolutePath) ?: return null
            val scaled = Bitmap.createScaledBitmap(full, 160, 90, true)
            if (scaled !== full) full.recycle()
            scaled
        }.getOrNull()
    } ?: return null
    // Unlike drawLayersTo, this check ignores visibility and only excludes audio layers, so a
    // frame whose only active layers are hidden still gets a composited copy.
    if (proj != null && proj.layers.any { it.type != "audio" && frameIndex >= it.startFrame && (it.endFrame == -1 || frameIndex <= it.endFrame) }) {
        val out = Bitmap.createBitmap(thumb.width, thumb.height, Bitmap.Config.ARGB_8888)
        drawLayersTo(Canvas(out), thumb, ctx, proj.id, proj.layers, frameIndex)
        if (out !== thumb) thumb.recycle()
        return out
    }
    return thumb
}

// 解码帧图，宽度超过 960 时缩小到 960 宽，结果缓存到 fr.bitmap
fun ensureFrameBitmap(fr: AnimFrame): Bitmap? {
    // Returns the cached bitmap without checking the file again, so a changed frame file needs
    // fr.bitmap cleared first.
    fr.bitmap?.let { return it }
    val img = runCatching { BitmapFactory.decodeFile(fr.file.absolutePath) }.getOrNull() ?: return null
    val target = 960
    // A 1920x1080 frame gives s = 0.5 and becomes 960x540; frames 960 wide or narrower are kept
    // unscaled.
    val s = target.toFloat() / img.width
    val scaled = if (s < 1f) Bitmap.createScaledBitmap(img, target, (img.height * s).toInt(), true) else img
    if (scaled !== img) img.recycle()
    fr.bitmap = scaled
    return scaled
}

// 按目标尺寸(power-of-2 inSampleSize 近似)解码缩略图
fun decodeFrameScaled(fr: AnimFrame, tw: Int, th: Int): Bitmap? {
    // A bounds-only pass reads the dimensions without allocating pixels; a missing or unreadable
    // file leaves them non-positive and returns null.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    runCatching { BitmapFactory.decodeFile(fr.file.absolutePath, opts) }
    if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
    var ss = 1
    // Doubles the sample size while the halved result still meets the target: 4000x3000 aimed at
    // 500x375 ends at 8, decoding to exactly 500x375.
    while (opts.outWidth / ss / 2 >= tw && opts.outHeight / ss / 2 >= th) ss *= 2
    opts.inJustDecodeBounds = false
    opts.inSampleSize = ss
    var img = runCatching { BitmapFactory.decodeFile(fr.file.absolutePath, opts) }.getOrNull() ?: return null
    // power-of-2 inSampleSize 仅近似目标尺寸，再缩放到精确的 (tw, th)
    if (img.width != tw || img.height != th) {
        val resized = Bitmap.createScaledBitmap(img, tw, th, true)
        if (resized !== img) img.recycle()
        img = resized
    }
    return img
}

// 16 位 PCM 的饱和加法
fun addClamp16(a: Short, b: Short): Short {
    // Sums in Int so the result cannot wrap, then clamps: 30000 plus 10000 gives 40000, returned
    // as 32767.
    val s = a.toInt() + b.toInt()
    return if (s > Short.MAX_VALUE) Short.MAX_VALUE
    else if (s < Short.MIN_VALUE) Short.MIN_VALUE
    else s.toShort()
}
