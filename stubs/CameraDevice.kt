/*
 * Stand-in for the camera device, which Robolectric does not have: it turns a bitmap (or a test
 * pattern) into a YUV_420_888 ImageProxy the way a sensor delivers frames, and hands it to the
 * app's own analyzer (frameAnalyzer, set by startFrameStream), so that the app's conversion,
 * preview and capture run on real pixels.
 */
package com.ixvanor.app.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.ixvanor.app.frameAnalyzer
import java.nio.ByteBuffer

object CameraDevice {
    /** Delivers one frame to the running stream's analyzer; false while no stream is running. */
    fun deliver(bmp: Bitmap, rotationDegrees: Int = 0): Boolean {
        val analyzer = frameAnalyzer ?: return false
        analyzer.analyze(YuvFrame(bmp, rotationDegrees))
        return true
    }

    /** Vertical colour bars, shifted by step, so successive frames differ. */
    fun pattern(step: Int, w: Int = 640, h: Int = 360): Bitmap {
        val bars = intArrayOf(Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE)
        val px = IntArray(w * h) { i -> bars[((i % w) * bars.size / w + step) % bars.size] }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}

/** One YUV_420_888 frame: full-size Y plane, quarter-size U and V planes (BT.601, video range). */
private class YuvFrame(bmp: Bitmap, private val rotation: Int) : ImageProxy {
    private val w = bmp.width and 1.inv()
    private val h = bmp.height and 1.inv()
    private var crop = Rect(0, 0, w, h)
    private val planes: Array<ImageProxy.PlaneProxy>

    init {
        val argb = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val y = ByteArray(w * h); val u = ByteArray(w * h / 4); val v = ByteArray(w * h / 4)
        for (j in 0 until h) for (i in 0 until w) {
            val c = argb[j * w + i]
            val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
            y[j * w + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            if (j % 2 == 0 && i % 2 == 0) {
                val k = (j / 2) * (w / 2) + i / 2
                u[k] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                v[k] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            }
        }
        planes = arrayOf(Plane(y, w), Plane(u, w / 2), Plane(v, w / 2))
    }

    private class Plane(private val data: ByteArray, private val stride: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
    }

    override fun close() {}
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = h
    override fun getWidth() = w
    override fun getPlanes() = planes
    override fun getImage() = null
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = System.nanoTime()
        override fun getRotationDegrees() = rotation
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
}
