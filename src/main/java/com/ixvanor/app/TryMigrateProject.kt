/*
 * Migrates a project to the other storage: public becomes internal, anything else public.
 */
package com.ixvanor.app

import android.content.Context

internal suspend fun tryMigrateProject(context: Context, p: ProjectInfo): Boolean {
    val to = if (p.storage == "public") "internal" else "public"
    return migrateProjectStorage(context, p.id, to)
}
