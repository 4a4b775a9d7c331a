/*
 * Duplicates one frame into dir under the next index, copying its image and thumbnail files and
 * returning an AnimFrame for the copy, or null on cancellation or failure. frameList is only read,
 * so the caller must append the result before another copy would reuse the same index.
 */
package com.ixvanor.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

suspend fun copyFrameFiles(
    cancelFlag: AtomicBoolean,
    src: AnimFrame,
    dir: File,
    frameList: SnapshotStateList<AnimFrame>,
    busyProgCounter: AtomicInteger
): AnimFrame? {
    if (cancelFlag.get()) return null
    // Use the cached bitmap, or load it when it is missing.
    val srcBmp = src.bitmap ?: ensureFrameBitmap(src) ?: return null
    val newBmp   = android.graphics.Bitmap.createScaledBitmap(srcBmp, srcBmp.width, srcBmp.height, true)
    val newThumb = android.graphics.Bitmap.createScaledBitmap(newBmp, 160, 90, true)
    // With five frames in the list, the copy is written as index 5.
    val newIdx   = frameList.size
    val newFile  = File(dir, frameName(newIdx))
    val newTFile = File(dir, thumbName(newIdx))
    var frameOk = runCatching { src.file.inputStream().use { inp -> newFile.outputStream().use { out -> inp.copyTo(out) } } }.isSuccess
    // A failed thumbnail copy is ignored; only the frame file decides success.
    runCatching { if (src.thumbFile.exists()) src.thumbFile.inputStream().use { inp -> newTFile.outputStream().use { out -> inp.copyTo(out) } } }
    if (!frameOk || !newFile.exists() || newFile.length() == 0L) {
        newFile.delete(); newTFile.delete(); return null
    }
    busyProgCounter.set(1)
    // A cancel arriving after the copy still deletes both new files.
    if (cancelFlag.get()) { newFile.delete(); newTFile.delete(); return null }
    return AnimFrame(System.nanoTime(), newBmp, newThumb, newFile)
}
