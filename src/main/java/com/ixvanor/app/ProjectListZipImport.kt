/*
 * Imports a project archive chosen in the picker, writes progress counts into shared Compose
 * state, then passes the success or failure to importFinished on the main dispatcher.
 */
package com.ixvanor.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importProjectZipFromPicker(
    importName: MutableState<String>,
    context: Context,
    uri: Uri,
    importProgress: MutableState<Int>,
    importTotal: MutableState<Int>,
    importResultMsg: MutableState<String>,
    importErrorMsg: MutableState<String>,
    importing: MutableState<Boolean>,
    projects: MutableState<List<ProjectInfo>>,
) {
    // Whitespace-only input becomes null, so no name override is passed.
    val nameOverride =
        importName.value
            .trim()
            .ifEmpty { null }
    // runCatching keeps an import exception as a failed Result instead of throwing it.
    val result = runCatching {
        importProjectFromZip(context, uri, nameOverride) { read, total ->
            importProgress.value = read
            importTotal.value = total
        }
    }
    withContext(Dispatchers.Main) {
        importFinished(result, importResultMsg, context, importErrorMsg, importing, projects)
    }
}
