/*
 * Saves the project's metadata inside a coroutine and, if the save succeeds, closes the editor.
 * Shared Compose state carries the outcome. busyMsg is cleared either way, while the layer
 * version, the editor-open flag and the selection change only after a successful save.
 */
package com.ixvanor.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 项目保存协程。
 * 短暂延迟后保存项目元数据，失败时清除 busy 提示并提示存储空间不足；
 * 成功后更新图层版本、清除 busy 提示并关闭编辑器。
 */
internal class SaveProjectAction(
    private val context: Context,
    private val proj: ProjectInfo,
    private val busyMsg: MutableState<String?>,
    private val layersVersion: MutableIntState,
    private val editorOpen: MutableState<Boolean>,
    private val editorSelId: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        executeSave()
    }

    private suspend fun executeSave() {
        delay(30)
        val ok = saveProjectMeta(context, proj)
        // On failure the editor stays open and keeps its selection. Only the busy message is
        // cleared, and a storage-full toast is shown.
        if (!ok) {
            busyMsg.value = null
            Toast.makeText(context, "保存失败：存储空间不足", Toast.LENGTH_SHORT).show()
            return
        }
        // Compose readers of layersVersion see the bump and recompose with the saved layers. The
        // bump happens before the editor closes.
        layersVersion.intValue++
        busyMsg.value = null
        editorOpen.value = false
        editorSelId.value = null
        Toast.makeText(context, "已保存图层", Toast.LENGTH_SHORT).show()
    }
}
