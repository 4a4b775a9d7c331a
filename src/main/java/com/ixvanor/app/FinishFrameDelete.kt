/*
 * This is the second step of a one-frame delete, after markFrameDeleted has set the files
 * aside. It discards those files, renumbers what remains and saves the new count to the project
 * metadata.
 */
package com.ixvanor.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.jvm.internal.Ref

internal fun finishFrameDelete(
    dir: File, removed: AnimFrame, frameList: SnapshotStateList<AnimFrame>,
    renumFailed: Ref.BooleanRef, proj: ProjectInfo,
    metaSaved: Ref.BooleanRef, context: Context
): MutableList<File> {
    // .del files already exist (markFrameDeleted renamed them). Permanently delete them now.
    File(dir, "${removed.file.name}.del").delete()
    File(dir, "${removed.thumbFile.name}.del").delete()

    // Passes the count from before the delete, so a list that now holds 9 frames passes 10.
    val total = frameList.size + 1 // original count, removed frame included
    renumberAll(dir, total).also { (finalCount, failed) ->
        renumFailed.element = failed
        proj.frameCount = finalCount
    }
    metaSaved.element = saveProjectMeta(context, proj)
    return mutableListOf()
}
