/*
 * Saves the project metadata and then leaves the editor, inside a coroutine. After a 30 ms delay
 * it saves and, if the save succeeds, bumps the layer version, and clears the busy message, the
 * save prompt, the editor-open flag and the selection.
 */
package com.ixvanor.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 保存并退出协程。
 * 包含 delay、saveProjectMeta、图层版本更新和退出编辑器逻辑。
 */
internal class SaveAndExitAction(
    private val context: Context,
    private val proj: ProjectInfo,
    private val layersVersion: MutableIntState,
    private val busyMsg: MutableState<String?>,
    private val showSavePrompt: MutableState<Boolean>,
    private val editorOpen: MutableState<Boolean>,
    private val editorSelId: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        executeSaveAndExit()
    }

    private suspend fun executeSaveAndExit() {
        delay(30)
        // On failure the editor and the save prompt stay, with the changes, so the user can retry
        // or leave without saving; only the busy message is cleared, and a storage-full toast shown.
        if (!saveProjectMeta(context, proj)) {
            busyMsg.value = null
            Toast.makeText(context, "保存失败：存储空间不足", Toast.LENGTH_SHORT).show()
            return
        }
        layersVersion.intValue++
        busyMsg.value = null
        // The save prompt is dismissed in the same pass that closes the editor and clears the
        // selection, and no toast is shown.
        showSavePrompt.value = false
        editorOpen.value = false
        editorSelId.value = null
    }
}
