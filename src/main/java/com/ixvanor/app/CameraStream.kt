/*
 * Streams camera frames through a CameraX ImageAnalysis use case, turns each YUV_420_888 frame
 * into an upright Bitmap, and saves frames as JPEG files. Module-level fields hold the provider,
 * the use case, the analyzer and a single worker thread, so pause, resume and stop act on the
 * stream that startFrameStream bound. stopFrameStream sets frameStreamDisabled, and the provider
 * callback checks it, so a stop that arrives before binding still releases the camera. For each
 * frame, toFrameBitmap takes either the JPEG path (toNV21, then toJpegBitmap) or the integer
 * YUV-to-RGB path, and onFrame gets the result after any extra rotation.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Single analysis thread. startFrameStream creates it lazily, resumeFrameStream reuses it, and
 * stopFrameStream shuts it down.
 */
internal var analyzerExecutor: ExecutorService? = null
/**
 * Cached together with frameAnalyzer so pauseFrameStream can clear the analyzer and
 * resumeFrameStream can attach it again without rebinding the camera.
 */
internal var frameAnalysis: ImageAnalysis? = null
internal var frameAnalyzer: ImageAnalysis.Analyzer? = null
internal var frameStreamProvider: ProcessCameraProvider? = null

// 为 true 时不再新起帧流；相机就绪回调里会直接释放相机
internal var frameStreamDisabled: Boolean = false

/**
 * Sets the flag first, so a provider callback that is still pending unbinds instead of binding.
 * Errors from each step are swallowed so the later steps still run.
 */
internal fun stopFrameStream() {
    frameStreamDisabled = true
    try { frameStreamProvider?.unbindAll() } catch (_: Throwable) {}
    frameStreamProvider = null
    frameAnalysis = null
    frameAnalyzer = null
    try { analyzerExecutor?.shutdown() } catch (_: Throwable) {}
    analyzerExecutor = null
}

/** 暂停帧流处理，但保留相机绑定 */
internal fun pauseFrameStream() {
    val analysis = frameAnalysis
    try {
        // Stops frame delivery while the use case stays bound to the camera.
        analysis?.clearAnalyzer()
    } catch (_: Exception) {
    }
}

/** 使用已缓存的 analyzer 恢复帧流处理 */
internal fun resumeFrameStream() {
    // Returns without effect unless a stream was bound, because both references are set only after
    // setAnalyzer succeeds in startFrameStream.
    val analysis = frameAnalysis ?: return
    val analyzer = frameAnalyzer ?: return
    try {
        analysis.setAnalyzer(analyzerExecutor!!, analyzer)
    } catch (_: Exception) {
    }
}

/** 启动帧流，每帧按 hwAccelProvider 选择 JPEG 路径或 YUV 直转路径
 *  hwAccelProvider：每分析一帧时调用一次
 *  rotateProvider：每帧额外旋转的角度（度）
 */
internal fun startFrameStream(
    ctx: Context,
    selector: CameraSelector,
    rotateProvider: () -> Int = { 0 },
    hwAccelProvider: () -> Boolean = { true },
    onFrame: (Bitmap, ByteArray?, Int, Int) -> Unit,
    onCameraReady: (Camera) -> Unit
) {
    val fut = ProcessCameraProvider.getInstance(ctx)
    // Created before the future resolves so the listener can find it; an existing executor is
    // reused.
    if (analyzerExecutor == null) analyzerExecutor = Executors.newSingleThreadExecutor()
    // The listener runs on the main thread, where CameraX lifecycle binding must happen.
    fut.addListener({
        val provider = fut.get()
        // 帧流已被停止则不再绑定，并立即释放相机
        if (frameStreamDisabled) {
            try { provider.unbindAll() } catch (_: Throwable) {}
            return@addListener
        }
        frameStreamProvider = provider

        // Queue depth 1 with KEEP_ONLY_LATEST drops frames that arrive while one is still
        // converting, so onFrame sees the newest frame rather than a backlog.
        val analysis = ImageAnalysis.Builder()
            .setImageQueueDepth(1)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        val analyzer = ImageAnalysis.Analyzer { img ->
            val origW = img.width
            val origH = img.height
            // Read before img.close(), since the proxy can't be used once it is released.
            val sensorRotation = img.imageInfo.rotationDegrees
            val hwAccel = hwAccelProvider()
            // 把已抓取的帧转成 Bitmap（hwAccel 时附带 JPEG 字节）
            val result = img.toFrameBitmap(hwAccel)
            // 转换完成后再释放 ImageProxy
            img.close()
            result.onSuccess { (bmp, nv21WithJpeg) ->
                // 按 rotateProvider 旋转位图
                var outBmp = bmp
                // The provider is read once per frame, so a change takes effect on the next frame.
                val manualRot = rotateProvider()
                if (manualRot != 0) {
                    val mtx = Matrix().apply { postRotate(manualRot.toFloat()) }
                    val rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mtx, true)
                    // createBitmap may return the source itself, so the source is recycled only
                    // when a new bitmap was made.
                    if (rotatedBmp !== bmp) bmp.recycle()
                    outBmp = rotatedBmp
                }
                // The JPEG bytes show the frame before any rotation. They are passed on only when
                // neither the sensor rotation nor the manual rotation changed the bitmap;
                // otherwise onFrame gets null.
                val finalNv21 = if (hwAccel && sensorRotation == 0 && manualRot == 0) {
                    nv21WithJpeg
                } else null
                val outW: Int
                val outH: Int
                // Example: a 640x480 frame with sensor rotation 90 (or manualRot 90) gives outW 480
                // and outH 640: both rotations turned the bitmap, so together they decide the swap.
                if (((sensorRotation + manualRot) % 180) == 0) { outW = origW; outH = origH } else { outW = origH; outH = origW }
                onFrame(outBmp, finalNv21, outW, outH)
            }
            result.onFailure { e ->
                val name = e?.javaClass?.simpleName ?: "未知"
                val msg = e?.message ?: "(无消息)"
                Log.e("StopMotion", "帧流转换失败 $name: $msg")
            }
        }

        try {
            // 线程池可能已被 stopFrameStream 关闭，绑定前先检查
            val analysisExecutor = analyzerExecutor
            // Checked again because stopFrameStream may have run between the earlier check and
            // this point.
            if (analysisExecutor == null || analysisExecutor.isShutdown || frameStreamDisabled) {
                Log.w("StopMotion", "帧流绑定跳过：分析线程池已停止/拍摄页已退出（重建竞态）")
                return@addListener
            }
            analysis.setAnalyzer(analysisExecutor, analyzer)
        } catch (e: Exception) {
            // 检查之后仍可能被并发关闭
            Log.w("StopMotion", "帧流绑定异常（已被停止）：${e.javaClass.simpleName}")
            return@addListener
        }

        // Cached only after setAnalyzer succeeded, so resumeFrameStream never attaches an analyzer
        // that was never set.
        frameAnalysis = analysis
        frameAnalyzer = analyzer

        try {
            // Removes any earlier binding, including one from a previous start, before the new use
            // case is bound.
            provider.unbindAll()
            // The cast throws unless ctx is a LifecycleOwner; the catch below logs the error.
            val camera = provider.bindToLifecycle(ctx as LifecycleOwner, selector, analysis)
            // 交出 Camera 对象
            onCameraReady(camera)
            // 打印帧流实际分辨率
            analysis.resolutionInfo?.let { ri ->
                val size = ri.resolution
                // Logs the aspect ratio to two decimals; for example, 1920x1080 logs 1.78.
                Log.i("StopMotion", "帧流已启动: ${size.width}x${size.height} (${String.format("%.2f", size.width.toFloat() / size.height)})")
            } ?: Log.i("StopMotion", "帧流已启动: 分辨率未知")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("StopMotion", "帧流启动失败", e)
        }
    }, ContextCompat.getMainExecutor(ctx))
}

// ===== YUV_420_888 → Bitmap 转换链 =====

/** 根据 hwAccel 选择转换路径 */
internal fun ImageProxy.toFrameBitmap(hwAccel: Boolean): Result<Pair<Bitmap, ByteArray?>> =
    if (hwAccel) toJpegBitmap() else toLegacyBitmap().map { it to null }

/** 非 hwAccel 路径：YUV 转 RGB 拼 Bitmap，无压缩损耗 */
internal fun ImageProxy.toLegacyBitmap(): Result<Bitmap> {
    return try {
        val width = width; val height = height
        val yPlane = planes[0]; val uPlane = planes[1]; val vPlane = planes[2]
        val yRowStride = yPlane.rowStride; val uRowStride = uPlane.rowStride; val vRowStride = vPlane.rowStride
        val yPixStride = yPlane.pixelStride; val uPixStride = uPlane.pixelStride; val vPixStride = vPlane.pixelStride
        val yBuf = yPlane.buffer; val uBuf = uPlane.buffer; val vBuf = vPlane.buffer
        // One packed ARGB int per pixel; each chroma sample covers a 2x2 block of pixels.
        val pixels = IntArray(width * height)
        for (j in 0 until height) {
            val yRowOff = j * yRowStride
            // Example: row 5 reads chroma row 2, and column i reads chroma column i shr 1.
            val uvRow = j shr 1
            val uRowOff = uvRow * uRowStride
            val vRowOff = uvRow * vRowStride
            for (i in 0 until width) {
                // `and 0xFF` turns the signed byte into a value from 0 to 255.
                val y = yBuf.get(yRowOff + i * yPixStride).toInt() and 0xFF
                val u = uBuf.get(uRowOff + (i shr 1) * uPixStride).toInt() and 0xFF
                val v = vBuf.get(vRowOff + (i shr 1) * vPixStride).toInt() and 0xFF
                // The arithmetic is fixed-point, scaled by 1024 and undone by shr 10. Example:
                // y=235, u=v=128 gives yi=219*1192=261048, so r=g=b=254; y=16 gives black.
                val yi = (y - 16).coerceAtLeast(0) * 1192
                val dv = u - 128; val dt = v - 128
                val r = ((yi + dt * 1634) shr 10).coerceIn(0, 255)
                val g = ((yi - dt * 832 - dv * 400) shr 10).coerceIn(0, 255)
                val b = ((yi + dv * 2066) shr 10).coerceIn(0, 255)
                pixels[j * width + i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        // Built from the unrotated sensor buffer, then turned upright by the sensor rotation
        // below.
        var bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        // 应用 sensor 旋转角
        val rot = imageInfo.rotationDegrees
        if (rot != 0) {
            val mtx = Matrix().apply { postRotate(rot.toFloat()) }
            val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mtx, true)
            if (rotated !== bmp) bmp.recycle()
            bmp = rotated
        }
        Result.success(bmp)
    } catch (e: Exception) {
        Log.e("StopMotion", "YUV转RGB失败 width=${width} height=${height}", e)
        Result.failure(e)
    }
}

/** YUV planes 组装 NV21（NV21 = [Y 全量] + [Interleaved VU]） */
internal fun ImageProxy.toNV21(): ByteArray? {
    return try {
        val width = width; val height = height
        val yPlane = planes[0]; val uPlane = planes[1]; val vPlane = planes[2]
        val yRowStride = yPlane.rowStride; val uRowStride = uPlane.rowStride
        val uPixStride = uPlane.pixelStride; val vPixStride = vPlane.pixelStride
        val yBuf = yPlane.buffer; val uBuf = uPlane.buffer; val vBuf = vPlane.buffer

        // Example: a 640x480 frame gives 307200 Y bytes plus 153600 VU bytes, 460800 in all.
        val nv21 = ByteArray(width * height * 3 / 2)
        // 1. 拷贝 Y（逐行，兼容 rowStride ≠ width）
        var pos = 0
        for (j in 0 until height) {
            // Copying width bytes per row skips the row padding when rowStride exceeds width; this
            // also moves the buffer position.
            yBuf.position(j * yRowStride)
            yBuf.get(nv21, pos, width)
            pos += width
        }
        // 2. 拼接 VU 交错（V/U plane 为半分辨率，两者按 U plane 的 rowStride 取行）
        val uvWidth = width / 2
        val uvHeight = height / 2
        // The pixel strides let this loop read both separate chroma planes (stride 1) and
        // interleaved ones (stride 2).
        for (j in 0 until uvHeight) {
            val vRowOff = j * uRowStride
            val uRowOff = j * uRowStride
            for (i in 0 until uvWidth) {
                // V comes before U in each pair, as NV21 requires.
                nv21[pos++] = vBuf.get(vRowOff + i * vPixStride)
                nv21[pos++] = uBuf.get(uRowOff + i * uPixStride)
            }
        }
        nv21
    } catch (e: Exception) {
        Log.e("StopMotion", "NV21组装失败 width=${width} height=${height}", e)
        null
    }
}

/** NV21 → YuvImage → JPEG → Bitmap，JPEG 字节一并返回（质量 90） */
internal fun ImageProxy.toJpegBitmap(): Result<Pair<Bitmap, ByteArray>> {
    return try {
        val width = width; val height = height
        // toNV21 has already logged its failure; here it becomes a failure result.
        val nv21 = toNV21() ?: return Result.failure(Exception("NV21转换失败"))
        val outputStream = ByteArrayOutputStream()
        val rect = Rect(0, 0, width, height)
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        // Quality 90 of 100; the rect covers the whole frame.
        yuvImage.compressToJpeg(rect, 90, outputStream)
        val jpegBytes = outputStream.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
            ?: return Result.failure(Exception("JPEG解码失败"))
        // 应用 sensor 旋转角（JPEG 中不带朝向信息）
        val rot = imageInfo.rotationDegrees
        // Only the bitmap is rotated; the returned JPEG bytes stay unrotated.
        if (rot != 0) {
            val mtx = Matrix().apply { postRotate(rot.toFloat()) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, mtx, true)
            if (rotated !== bitmap) bitmap.recycle()
            Result.success(rotated to jpegBytes)
        } else {
            Result.success(bitmap to jpegBytes)
        }
    } catch (e: Exception) {
        Log.e("StopMotion", "YUV转JPEG失败 width=${width} height=${height}", e)
        Result.failure(e)
    }
}

/** 以 JPEG 保存单帧 Bitmap 到项目目录 */
internal fun saveFrameBitmap(ctx: Context, projectId: String, index: Int, bmp: android.graphics.Bitmap): File? {
    return try {
        // The directory is created on the first save. If that fails, the error appears when the
        // stream opens, and the function returns null.
        val dir = projectDir(ctx, projectId)
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, frameName(index))
        // `use` closes the stream even if compress throws; a file with the same name is
        // overwritten.
        FileOutputStream(file).use { out ->
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out)
        }
        file
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
