/*
 * Renumbers the frame files in dir against the current list size, records the renumbering failure
 * flag and the resulting count on the project, then saves the project metadata and reports whether
 * that save succeeded.
 */
package com.ixvanor.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.jvm.internal.Ref

internal fun finishRangeCopy(
    frameList: SnapshotStateList<AnimFrame>,
    dir: File,
    renumFailed: Ref.BooleanRef,
    proj: ProjectInfo,
    metaSaved: Ref.BooleanRef,
    context: Context
): MutableList<File> {
    val total = frameList.size
    renumberAll(dir, total).also { (finalCount, failed) ->
        renumFailed.element = failed
        proj.frameCount = finalCount
    }
    metaSaved.element = saveProjectMeta(context, proj)
    return mutableListOf()
}
