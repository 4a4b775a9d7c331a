/*
 * Part of the media stand-in: the device's video decoder. Robolectric's MediaCodec shadow serves no
 * getOutputImage, which a device's decoder does; this shadow (given to a test with
 * @Config(shadows = [DecodedImageShadow::class])) hands out the decoded I420 output buffer of a
 * 32 x 18 picture as an Image with Y, U and V planes, so the app's video import runs on real pixels.
 */
package com.ixvanor.app.stubs

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer

@Implements(MediaCodec::class)
class DecodedImageShadow : ShadowMediaCodec() {
    @Implementation
    protected fun getImage(input: Boolean, index: Int): Image {
        val buf = getBuffer(false, index).duplicate().apply { rewind() }
        fun plane(off: Int, len: Int, stride: Int) = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = buf.duplicate().apply { position(off); limit(off + len) }.slice()
        }
        val planes = arrayOf(plane(0, 576, 32), plane(576, 144, 16), plane(720, 144, 16))
        return object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 32
            override fun getHeight() = 18
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes
            override fun close() {}
        }
    }
}
