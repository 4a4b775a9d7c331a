/*
 * Decodes the image at uri, shrinks it to at most 960 px wide, and writes it plus a 160x90
 * thumbnail as JPEGs into dir. It then wraps both bitmaps and the image file in a new AnimFrame.
 * File names come from frameList.size, so names repeat unless the returned frame is added to the
 * list before the next import. A decode or write failure recycles the bitmaps, deletes any partial
 * files and returns null.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

internal class ImageFrameImporter(

    private val context: Context,
    private val uri: Uri,
    private val dir: File,
    private val frameList: androidx.compose.runtime.snapshots.SnapshotStateList<AnimFrame>,
) {
    fun importFrame(): AnimFrame? {
        val stream = context.contentResolver.openInputStream(uri) ?: return null
        val rawBmp = runCatching { BitmapFactory.decodeStream(stream) }.getOrNull()
        stream.close()
        if (rawBmp == null || rawBmp.width <= 0 || rawBmp.height <= 0) {
            rawBmp?.recycle()
            return null
        }
        // Downscale to at most 960 px wide, keeping the aspect ratio
        val scale = 960f / rawBmp.width.toFloat()
        val scaled = if (scale < 1f)
            Bitmap.createScaledBitmap(
                rawBmp,
                960,
                (rawBmp.height * scale).toInt(),
                true
            )
        else
            rawBmp
        if (scaled !== rawBmp) rawBmp.recycle()
        // The thumbnail is always 160x90, stretched whenever the source aspect ratio is not 16:9.
        val thumb = Bitmap.createScaledBitmap(scaled, 160, 90, true)
        val idx = frameList.size
        val imgFile = File(dir, frameName(idx))
        val thumbFile = File(dir, thumbName(idx))
        val write = runCatching {
            FileOutputStream(imgFile).use {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            FileOutputStream(thumbFile).use {
                thumb.compress(Bitmap.CompressFormat.JPEG, 85, it)
            }
        }
        if (write.isFailure || !imgFile.exists() || imgFile.length() == 0L) {
            imgFile.delete()
            thumbFile.delete()
            scaled.recycle()
            thumb.recycle()
            return null
        }
        return AnimFrame(System.nanoTime(), scaled, thumb, imgFile)
    }

}
