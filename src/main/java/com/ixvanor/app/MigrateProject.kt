/*
 * Runs a storage migration on the IO dispatcher with the progress flag set around it, then clears
 * the target, reloads projects and toasts the result.
 */
package com.ixvanor.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 项目迁移：在公共目录与内部存储之间互相搬运。
 */
internal suspend fun migrateProject(
    context: Context,
    p: ProjectInfo,
    migrating: MutableState<Boolean>,
    migrateTarget: MutableState<ProjectInfo?>,
    projects: MutableState<List<ProjectInfo>>,
) {
    migrating.value = true
    val ok = withContext(Dispatchers.IO) { tryMigrateProject(context, p) }
    migrating.value = false
    migrateTarget.value = null
    refresh(context, projects)
    // p still holds the pre-migration storage, so public here means the project moved to internal.
    Toast.makeText(
        context,
        if (ok) "已迁移到" + (if (p.storage == "public") "内部存储" else "公共目录")
        else "迁移失败：目标位置已有同名项目或未授权，请检查后重试",
        Toast.LENGTH_LONG
    ).show()
}
