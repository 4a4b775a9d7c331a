/*
 * Part of the camera stand-in: the host's YuvImage cannot encode JPEG (compressToJpeg writes
 * nothing), which a device's camera stack does. This Robolectric shadow (registered in
 * robolectric.properties) encodes the NV21 data through Bitmap's JPEG encoder instead, so the
 * app's JPEG frame path runs on this host.
 */
package com.ixvanor.app.stubs

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

@Implements(YuvImage::class)
class ShadowYuvJpeg {
    @RealObject lateinit var real: YuvImage

    /** NV21 (Y plane, then interleaved V/U at half resolution) to RGB, BT.601 video range. */
    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val d = real.yuvData; val ys = real.strides[0]; val cs = real.strides[1]
        val w = rect.width(); val h = rect.height()
        val uv = ys * real.height
        val px = IntArray(w * h)
        for (j in 0 until h) for (i in 0 until w) {
            val x = rect.left + i; val y = rect.top + j
            val yy = ((d[y * ys + x].toInt() and 0xFF) - 16).coerceAtLeast(0) * 1192
            val k = uv + (y / 2) * cs + (x / 2) * 2
            val v = (d[k].toInt() and 0xFF) - 128; val u = (d[k + 1].toInt() and 0xFF) - 128
            val r = ((yy + 1634 * v) shr 10).coerceIn(0, 255)
            val g = ((yy - 833 * v - 400 * u) shr 10).coerceIn(0, 255)
            val b = ((yy + 2066 * u) shr 10).coerceIn(0, 255)
            px[j * w + i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
