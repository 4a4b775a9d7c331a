/*
 * On dispose, first hands every audio holder to stopAllAudio. It then stops the LAN beacon and the
 * file server if either is present, clears both holders, and sets the running flag to false last.
 */
package com.ixvanor.app

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class AudioAndLanDisposeEffect(
    private val audioPlayers: SnapshotStateMap<String, MediaPlayer>,
    private val playedAudios: SnapshotStateList<String>,
    private val previewPlayer: MutableState<MediaPlayer?>,
    private val previewLayerId: MutableState<String?>,
    private val previewTick: MutableIntState,
    private val lanBeacon: MutableState<BeaconHandle?>,
    private val lanServer: MutableState<LanFileServer?>,
    private val lanRunning: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        stopAllAudio(
            audioPlayers,
            playedAudios,
            previewPlayer,
            previewLayerId,
            previewTick
        )
        // The safe-call means a holder that is already null is skipped, so disposing when LAN was
        // never started does nothing here. The next call passes null for the same holder.
        lanBeacon.value?.stop()
        lanBeacon.value = null
        lanServer.value?.stop()
        lanServer.value = null
        // This runs only after both stop calls, so the flag turns false once beacon and server
        // have been handled.
        lanRunning.value = false
    }
}
