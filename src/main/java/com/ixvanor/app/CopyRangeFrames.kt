/*
 * Duplicates the inclusive frame range startIdx..endIdx, writing the copies at indices after the
 * current list end, and returns them only if every frame copied. Any cancellation, missing source
 * file, unloadable bitmap or failed copy deletes all files made so far and returns null; frameList
 * itself is never changed.
 */
package com.ixvanor.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

suspend fun copyRangeFrames(
    startIdx: Int, endIdx: Int, cancelFlag: AtomicBoolean,
    frameList: SnapshotStateList<AnimFrame>, dir: File,
    busyProgCounter: AtomicInteger
): List<AnimFrame>? {
    val created = mutableListOf<AnimFrame>()
    // Any failure or cancellation discards the copies made so far.
    var aborted = false
    // An empty range, with startIdx above endIdx, yields an empty list.
    for (idx in startIdx..endIdx) {
        if (cancelFlag.get()) { aborted = true; break }
        val src = frameList[idx]
        if (!src.file.exists()) { aborted = true; break }
        val srcBmp = src.bitmap ?: ensureFrameBitmap(src)
        if (srcBmp == null) { aborted = true; break }
        val newBmp   = android.graphics.Bitmap.createScaledBitmap(srcBmp, srcBmp.width, srcBmp.height, true)
        val newThumb = android.graphics.Bitmap.createScaledBitmap(newBmp, 160, 90, true)
        // Offsets by the copies already made: with 10 frames in the list, the third copy gets
        // index 12.
        val newIdx   = frameList.size + created.size
        val newFile  = File(dir, frameName(newIdx))
        val newTFile = File(dir, thumbName(newIdx))
        var frameOk = runCatching { src.file.inputStream().use { inp -> newFile.outputStream().use { out -> inp.copyTo(out) } } }.isSuccess
        runCatching { if (src.thumbFile.exists()) src.thumbFile.inputStream().use { inp -> newTFile.outputStream().use { out -> inp.copyTo(out) } } }
        if (!frameOk || !newFile.exists() || newFile.length() == 0L) {
            newFile.delete(); newTFile.delete()
            aborted = true; break
        } else {
            created.add(AnimFrame(System.nanoTime(), newBmp, newThumb, newFile))
            // Progress holds the number of frames copied so far.
            busyProgCounter.set(created.size)
            if (cancelFlag.get()) { aborted = true; break }
        }
    }
    return if (aborted) {
        // Deletion errors are swallowed so cleanup continues for every copy.
        created.forEach { runCatching { it.file.delete(); it.thumbFile.delete() } }
        null
    } else created
}
