/*
 * Finishes an export. It clears the exporting flag, drops bitmap references from frames, then
 * stores either the result pair or a failure message.
 */
package com.ixvanor.app

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.concurrent.CancellationException

internal fun exportFinished(
    frameList: SnapshotStateList<AnimFrame>,
    holder: FrameHolder,
    result: Result<Pair<String, Uri?>>,
    exporting: MutableState<Boolean>,
    exportResult: MutableState<Pair<String, Uri?>?>,
    exportFailed: MutableState<String?>,
) {
    exporting.value = false
    // release frame bitmaps that are neither the live nor the onion-skin bitmap
    frameList.forEach { frame ->
        if (frame.bitmap != null && frame.bitmap !== holder.liveBmp && frame.bitmap !== holder.onionBmp) {
            frame.bitmap = null
        }
    }
    if (result.isSuccess) {
        exportResult.value = result.getOrNull()
    } else {
        val e = result.exceptionOrNull()
        // A CancellationException gets the fixed cancelled message. Any other failure gets
        // e?.message appended, which shows "null" when the exception has no message.
        exportFailed.value =
            if (e is CancellationException) "生成已取消" else "生成失败: ${e?.message}"
    }
}
