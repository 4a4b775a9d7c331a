/*
 * Renames each removed frame's image and thumbnail to .del names in list order, publishing
 * progress as it goes. On a cancel or a failed image rename, it renames back the frames already
 * moved and returns false.
 */
package com.ixvanor.app

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal fun markRangeDeleted(
    removed: List<AnimFrame>,
    cancelFlag: AtomicBoolean,
    dir: File,
    busyProgCounter: AtomicInteger
): Boolean {
    var ok = true
    var done = 0
    for (f in removed) {
        if (cancelFlag.get()) break
        val del1 = File(dir, "${f.file.name}.del")
        if (!f.file.renameTo(del1)) { ok = false; break }
        val thdel = File(dir, "${f.thumbFile.name}.del")
        if (f.thumbFile.exists()) f.thumbFile.renameTo(thdel)
        done++; busyProgCounter.set(done)
    }
    // Rollback on partial failure or cancel
    if (cancelFlag.get() || !ok) {
        // done counts only fully moved frames. If the third image rename fails, done is 2, so
        // exactly removed[0] and removed[1] are restored.
        repeat(done) { idx ->
            val del1  = File(dir, "${removed[idx].file.name}.del")
            try { del1.renameTo(removed[idx].file) } catch (_: Throwable) {}
            val del1t = File(dir, "${removed[idx].thumbFile.name}.del")
            try { if (del1t.exists()) del1t.renameTo(removed[idx].thumbFile) } catch (_: Throwable) {}
        }
        ok = false
    }
    return ok
}
