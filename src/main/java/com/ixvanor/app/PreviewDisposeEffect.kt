/*
 * On dispose, hands the preview player, layer id and tick holders to the screen's stopPreviewAudio
 * routine.
 */
package com.ixvanor.app

import android.media.MediaPlayer

import androidx.compose.runtime.m
import androidx.compose.runtime.v
import androidx.compose.runtime.x

internal class PreviewDisposeEffect(
    private val previewPlayer: x<MediaPlayer?>,
    private val previewLayerId: x<String?>,
    private val previewTick: v
) : m {
    override fun dispose() {
        ShootScreenKt.`StopMotionShootScreen$stopPreviewAudio`(
            previewPlayer,
            previewLayerId,
            previewTick
        )
    }
}
