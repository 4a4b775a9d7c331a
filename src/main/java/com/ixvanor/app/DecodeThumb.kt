/*
 * Decodes one frame's thumbnail by handing the current project from Compose state, null included,
 * to the layered decoder.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal fun decodeThumb(index: Int, frame: AnimFrame, context: Context, currentProject: MutableState<ProjectInfo?>): Bitmap? {
    return decodeThumbWithLayersBlocking(index, frame, currentProject.value, context)
}
