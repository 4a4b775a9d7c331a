/*
 * Moves one frame's image and thumbnail to .del names as the undoable first step of a delete. It
 * returns true only when the image move succeeded and no cancel was seen.
 */
package com.ixvanor.app

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal fun markFrameDeleted(
    dir: File,
    removed: AnimFrame,
    busyProgCounter: AtomicInteger,
    cancelFlag: AtomicBoolean
): Boolean {
    var ok = true
    val del1  = File(dir, "${removed.file.name}.del")
    val thdel = File(dir, "${removed.thumbFile.name}.del")
    // A failed thumbnail rename is ignored; only the image rename decides the result.
    if (removed.file.renameTo(del1)) {
        if (removed.thumbFile.exists()) removed.thumbFile.renameTo(thdel)
        busyProgCounter.set(1)
        if (cancelFlag.get()) {
            // Cancelled right after rename — restore immediately
            del1.renameTo(removed.file)
            if (thdel.exists()) thdel.renameTo(removed.thumbFile)
            ok = false
        }
    } else ok = false
    return ok
}
