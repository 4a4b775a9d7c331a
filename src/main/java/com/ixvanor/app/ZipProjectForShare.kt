/*
 * Zips one project into the app cache, then passes the result to shareZipOutcome. Progress
 * callbacks feed the shared counter, total and label, and zipCancel is polled to stop early.
 */
package com.ixvanor.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun zipProjectForShare(context: Context, pname: String, pid: String, busyProgCounter: AtomicInteger, busyProgTotal: MutableIntState, busyProgLabel: MutableState<String>, zipCancel: MutableState<Boolean>, zipping: MutableState<Boolean>, busyMsg: MutableState<String?>, busyProgActive: MutableState<Boolean>, busyCancelAction: MutableState<(() -> Unit)?>) {
    // The millisecond timestamp keeps repeated exports of one project from reusing a name.
    val dest = File(context.cacheDir, "stopmotion_${pname}_${System.currentTimeMillis()}.zip")
    // Any exception from zipProject counts as false, so the failure toast runs.
    val ok = runCatching {
        zipProject(context, pid, dest, { done, total ->
            busyProgCounter.set(done); busyProgTotal.intValue = total
            busyProgLabel.value = "正在打包 $done/$total"
        }, { zipCancel.value })
    }.getOrDefault(false)
    withContext(Dispatchers.Main) { shareZipOutcome(ok, context, dest, zipping, busyMsg, busyProgActive, busyCancelAction, zipCancel) }
}
