/*
 * Decodes the thumbnail of one animation frame through decodeThumb (DecodeThumb.kt), off the main
 * thread inside withContext(Dispatchers.IO). The result is stored on the frame and in the thumbnail
 * state only when something decoded.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the frame's thumbnail off the UI thread, then stores it on the frame
// and in the thumbnail state.
internal suspend fun loadThumbnail(
    index: Int,
    frame: AnimFrame,
    context: Context,
    currentProject: MutableState<ProjectInfo?>,
    thumbBmp: MutableState<Bitmap?>,
) {
    val bmp =
        withContext(Dispatchers.IO) {
            decodeThumb(index, frame, context, currentProject)
        }
    // A null result leaves both the frame's thumbnail and thumbBmp at their previous values.
    if (bmp != null) {
        frame.thumb = bmp
        thumbBmp.value = bmp
    }
}
