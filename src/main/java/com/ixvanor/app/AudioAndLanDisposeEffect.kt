/*
 * On dispose, first hands every audio holder to stopAllAudio. It then stops the LAN beacon and the
 * file server if either is present, clears both holders, and sets the running flag to false last.
 */
package com.ixvanor.app

import android.media.MediaPlayer

import androidx.compose.runtime.m
import androidx.compose.runtime.snapshots.b
import androidx.compose.runtime.v
import androidx.compose.runtime.x

internal class AudioAndLanDisposeEffect(
    private val audioPlayers: b<String, MediaPlayer>,
    private val playedAudios: androidx.compose.runtime.snapshots.a<String>,
    private val previewPlayer: x<MediaPlayer?>,
    private val previewLayerId: x<String?>,
    private val previewTick: v,
    private val lanBeacon: x<BeaconHandle?>,
    private val lanServer: x<LanFileServer?>,
    private val lanRunning: x<Boolean>
) : m {
    override fun dispose() {
        ShootScreenKt.`StopMotionShootScreen$stopAllAudio`(
            audioPlayers,
            playedAudios,
            previewPlayer,
            previewLayerId,
            previewTick
        )
        // The safe-call means a holder that is already null is skipped, so disposing when LAN was
        // never started does nothing here. The next call passes null for the same holder.
        ShootScreenKt.`StopMotionShootScreen$lambda$128`(lanBeacon)?.stop()
        ShootScreenKt.`StopMotionShootScreen$lambda$129`(lanBeacon, null)
        ShootScreenKt.`StopMotionShootScreen$lambda$119`(lanServer)?.stop()
        ShootScreenKt.`StopMotionShootScreen$lambda$120`(lanServer, null)
        // This runs only after both stop calls, so the flag turns false once beacon and server
        // have been handled.
        ShootScreenKt.`StopMotionShootScreen$lambda$126`(lanRunning, false)
    }
}
