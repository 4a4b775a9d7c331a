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
        val thumbFt = File(pd, thumbName(0))
        if (thumbFt.exists()) {
            BitmapFactory.decodeFile(thumbFt.absolutePath)
        } else {
            // No thumbnail yet: fall back to the first frame, downsampled
            val f00 = File(pd, frameName(0))
            if (f00.exists()) {
                // inSampleSize 4 shrinks each side fourfold, so 1080x1920 decodes as 270x480.
                BitmapFactory.decodeFile(f00.absolutePath, BitmapFactory.Options().apply { inSampleSize = 4 })
            } else {
                null
            }
        }
    }.getOrNull()
}
