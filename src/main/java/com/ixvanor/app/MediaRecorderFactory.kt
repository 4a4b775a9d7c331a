/*
 * Builds a MediaRecorder tied to the given Context through one static helper.
 */
package com.ixvanor.app

import android.content.Context
import android.media.MediaRecorder

internal object MediaRecorderFactory {
    @JvmStatic
    fun createMediaRecorder(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }

}
