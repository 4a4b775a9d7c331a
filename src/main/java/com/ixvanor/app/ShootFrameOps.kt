/*
 * Shoot screen: playback and frame editing (placeholder until its issue lands).
 */
package com.ixvanor.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Toolbar buttons of this part. */
@Composable
internal fun RowScope.FrameTools(st: ShootState) {}

/** Drawn over the camera preview. */
@Composable
internal fun BoxScope.PlaybackView(st: ShootState) {}

/** Dialogs of this part, over the whole screen. */
@Composable
internal fun FrameDialogs(st: ShootState) {}
