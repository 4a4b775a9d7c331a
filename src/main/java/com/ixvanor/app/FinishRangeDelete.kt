/*
 * This is the second step of a range delete. It removes every .del file that markRangeDeleted
 * left for the removed frames, renumbers the survivors and saves the resulting count.
 */
package com.ixvanor.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.jvm.internal.Ref

internal fun finishRangeDelete(
    removed: List<AnimFrame>, dir: File, frameList: SnapshotStateList<AnimFrame>,
    renumFailed: Ref.BooleanRef, proj: ProjectInfo,
    metaSaved: Ref.BooleanRef, context: Context
): MutableList<File> {
    removed.forEach { f ->
        File(dir, "${f.file.name}.del").delete()
        File(dir, "${f.thumbFile.name}.del").delete()
    }
    // For example, 12 remaining frames plus 3 removed passes 15.
    val total = frameList.size + removed.size // original count
    renumberAll(dir, total).also { (finalCount, failed) ->
        renumFailed.element = failed
        proj.frameCount = finalCount
    }
    metaSaved.element = saveProjectMeta(context, proj)
    return mutableListOf()
}
