/*
 * Finishes an export. It clears the exporting flag, drops bitmap references from frames, then
 * stores either the result pair or a failure message.
 */
package com.ixvanor.app

import android.net.Uri

import androidx.compose.runtime.x

import java.util.concurrent.CancellationException

internal fun exportFinished(
    frameList: androidx.compose.runtime.snapshots.a<AnimFrame>,
    holder: FrameHolder,
    result: Result<Pair<String, Uri?>>,
    exporting: x<Boolean>,
    exportResult: x<Pair<String, Uri?>?>,
    exportFailed: x<String?>,
) {
    ShootScreenKt.`StopMotionShootScreen$lambda$73`(exporting, false)
    // release frame bitmaps that are neither the live nor the onion-skin bitmap
    frameList.forEach { frame ->
        if (frame.bitmap != null && frame.bitmap !== holder.liveBmp && frame.bitmap !== holder.onionBmp) {
            frame.bitmap = null
        }
    }
    if (result.isSuccess) {
        ShootScreenKt.`StopMotionShootScreen$lambda$85`(exportResult, result.getOrNull())
    } else {
        val e = result.exceptionOrNull()
        // A CancellationException gets the fixed cancelled message. Any other failure gets
        // e?.message appended, which shows "null" when the exception has no message.
        ShootScreenKt.`StopMotionShootScreen$lambda$88`(
            exportFailed,
            if (e is CancellationException) "生成已取消" else "生成失败: ${e?.message}"
        )
    }
}
