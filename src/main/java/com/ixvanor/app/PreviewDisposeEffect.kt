/*
 * On dispose, hands the preview player, layer id and tick holders to the screen's stopPreviewAudio
 * routine.
 */
package com.ixvanor.app

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PreviewDisposeEffect(
    private val previewPlayer: MutableState<MediaPlayer?>,
    private val previewLayerId: MutableState<String?>,
    private val previewTick: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        stopPreviewAudio(
            previewPlayer,
            previewLayerId,
            previewTick
        )
    }
}
