/*
 * Renumbers the frame files in dir through renumberAll, then stores the resulting count in proj
 * and saves its metadata, reporting both outcomes through the Ref out-parameters.
 */
package com.ixvanor.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.jvm.internal.Ref

suspend fun renumberFrames(
    frameList: SnapshotStateList<AnimFrame>, dir: File,
    renumFailed: Ref.BooleanRef, proj: ProjectInfo, metaSaved: Ref.BooleanRef,
    context: Context
): MutableList<File> {
    val newPaths = mutableListOf<File>()
    val size = frameList.size

    // ── Update project metadata with new frame count ───────────────────────────
    val (newCount, failed) = renumberAll(dir, size)
    renumFailed.element = failed
    proj.frameCount = newCount
    // Metadata is saved even when renumbering failed.
    metaSaved.element = saveProjectMeta(context, proj)
    return newPaths
}
