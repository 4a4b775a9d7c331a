/*
 * Loads a project's preview bitmap from the stored thumbnail, else a shrunken first frame, else
 * null.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal fun loadProjectThumbBitmap(context: Context, info: ProjectInfo): Bitmap? {
    // Any thrown exception also yields null through getOrNull.
    return runCatching {
        val pd = projectDir(context, info.id)
        val thumbFile = File(pd, thumbName(0))
        if (thumbFile.exists()) {
            BitmapFactory.decodeFile(thumbFile.absolutePath)
        } else {
            // No thumbnail yet: fall back to the first frame, downsampled
            val firstFrame = File(pd, frameName(0))
            if (firstFrame.exists()) {
                // inSampleSize 4 shrinks each side fourfold, so 1080x1920 decodes as 270x480.
                BitmapFactory.decodeFile(firstFrame.absolutePath, BitmapFactory.Options().apply { inSampleSize = 4 })
            } else {
                null
            }
        }
    }.getOrNull()
}
