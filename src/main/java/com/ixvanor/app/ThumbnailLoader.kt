/*
 * Picks a thumbnail source for one animation frame in priority order: cached drawing data, cached
 * picture data, an image URI, leftover drawing data, and finally a rendered drawing or the project
 * background. Most sources fall back to decodeDrawingFrame when their own decode returns null. All
 * decoding runs inside withContext, and the result is written back only when something decoded.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.x
import kotlinx.coroutines.h
import kotlinx.coroutines.withContext

// Decodes the frame's thumbnail off the UI thread, then stores it on the frame
// and in the thumbnail state.
internal suspend fun loadThumbnail(
    index: Int,
    frame: AnimFrame,
    context: Context,
    currentProject: x<ProjectInfo?>,
    thumbBmp: x<Bitmap?>,
) {
    val bmp =
        withContext(h.a()) {
            // The first matching branch wins, so a drawing frame with cached data never reaches
            // the URI branch even if it also has a URI.
            when {
                frame.isDrawing && frame.drawingBase64Cached.isNotEmpty() ->
                    (decodeBase64Image(frame.drawingBase64Cached, THUMB_PX)
                        ?: decodeDrawingFrame(index, frame, 0, context, THUMB_PX))
                // This branch has no render fallback, so a failed decode here yields null.
                frame.isPicture && frame.base64Cached.isNotEmpty() ->
                    decodeBase64Image(frame.base64Cached, THUMB_PX)
                frame.imageUri.getOrNull() != Uri.EMPTY ->
                    (decodeImage(frame.imageUri.getOrNull(), THUMB_PX, context)
                        ?: decodeDrawingFrame(index, frame, 0, context, THUMB_PX))
                frame.drawingBase64Cached.isNotEmpty() ->
                    // No image URI, but stored drawing data is available.
                    (decodeBase64Image(frame.drawingBase64Cached, THUMB_PX)
                        ?: decodeDrawingFrame(index, frame, 0, context, THUMB_PX))
                else ->
                    // Fall back to rendering the drawing, or the project's
                    // background image.
                    (decodeDrawingFrame(index, frame, 0, context, THUMB_PX)
                        ?: if (frame.bgIsImage) {
                            // The project background is tried only when the drawing render returns
                            // null and the frame is marked as using an image background.
                            decodeBase64Image(currentProject.value?.background ?: "", THUMB_PX)
                        } else {
                            null
                        }
                    )
            }
        }
    // A null result leaves both the frame's thumbnail and thumbBmp at their previous values.
    if (bmp != null) {
        frame.setThumb(bmp)
        thumbBmp.value = bmp
    }
}
