/*
 * Zips one project into the app cache, then passes the result to shareZipOutcome. Progress
 * callbacks feed the shared counter, total and label, and zipCancel is polled to stop early.
 */
package com.ixvanor.app

import android.content.Context
import androidx.compose.runtime.v
import androidx.compose.runtime.x
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.h
import kotlinx.coroutines.withContext

internal suspend fun zipProjectForShare(context: Context, pname: String, pid: String, busyProgCounter: AtomicInteger, busyProgTotal: v, busyProgLabel: x<String>, zipCancel: x<Boolean>, zipping: x<Boolean>, busyMsg: x<String?>, busyProgActive: x<Boolean>, busyCancelAction: x<(() -> Unit)?>) {
    // The millisecond timestamp keeps repeated exports of one project from reusing a name.
    val dest = File(context.cacheDir, "stopmotion_${pname}_${System.currentTimeMillis()}.zip")
    // Any exception from zipProject counts as false, so the failure toast runs.
    val ok = runCatching {
        zipProject(context, pid, dest, { done, total ->
            busyProgCounter.set(done); busyProgTotal.V(total)
            busyProgLabel.V("正在打包 $done/$total")
        }, { zipCancel.V() })
    }.getOrDefault(false)
    withContext(h.c()) { shareZipOutcome(ok, context, dest, zipping, busyMsg, busyProgActive, busyCancelAction, zipCancel) }
}
