/*
 * Finishes a zip-and-share run by first clearing every busy and progress flag. On success it
 * offers the zip through a share chooser with read permission on its FileProvider URI; otherwise
 * it shows a toast that is cancelled or failed, depending on zipCancel.
 */
package com.ixvanor.app

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

internal fun shareZipOutcome(ok: Boolean, context: Context, dest: File, zipping: MutableState<Boolean>, busyMsg: MutableState<String?>, busyProgActive: MutableState<Boolean>, busyCancelAction: MutableState<(() -> Unit)?>, zipCancel: MutableState<Boolean>) {
    zipping.value = false; busyMsg.value = null; busyProgActive.value = false; busyCancelAction.value = null
    if (ok) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", dest)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no app can take the chooser, the exception is caught and a toast is shown instead.
        runCatching { context.startActivity(Intent.createChooser(intent, "打包分享（微信/QQ 等）")) }
            .onFailure { Toast.makeText(context, "没有可用的分享应用", Toast.LENGTH_SHORT).show() }
    } else { Toast.makeText(context, if (zipCancel.value) "打包已取消" else "打包失败", Toast.LENGTH_SHORT).show() }
}
