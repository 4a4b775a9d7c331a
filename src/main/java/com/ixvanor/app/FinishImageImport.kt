/*
 * Renumbers the frame files in dir for the current list size, stores the resulting count on the
 * project and the failure flag in renumFailed, then saves the metadata into metaSaved.
 */
package com.ixvanor.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.jvm.internal.Ref

internal fun finishImageImport(
    dir: File,
    frameList: SnapshotStateList<AnimFrame>,
    renumFailed: Ref.BooleanRef,
    proj: ProjectInfo,
    metaSaved: Ref.BooleanRef,
    context: Context
) {
    // Renumber frame files to keep sequential frame order
    renumberAll(dir, frameList.size).also { (finalCount, failed) ->
        renumFailed.element = failed
        proj.frameCount = finalCount
    }
    metaSaved.element = saveProjectMeta(context, proj)
}
