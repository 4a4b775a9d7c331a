/*
 * Renames the frame files in dir for frameList.size frames. It records whether that failed and the
 * resulting count on proj, then saves the project metadata and records whether saving succeeded.
 */
package com.ixvanor.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

internal fun renumberAndSaveMeta(
    frameList: SnapshotStateList<AnimFrame>,
    dir: File,
    renumFailed: kotlin.jvm.internal.Ref.BooleanRef,
    proj: ProjectInfo,
    metaSaved: kotlin.jvm.internal.Ref.BooleanRef,
    context: Context,
) {
    val (newCount: Int, failed: Boolean) = renumberAll(dir, frameList.size)
    renumFailed.element = failed
    proj.frameCount = newCount
    // Saving runs even when renumbering failed, so the metadata always carries newCount.
    metaSaved.element = saveProjectMeta(context, proj)
}
