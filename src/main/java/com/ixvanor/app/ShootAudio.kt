/*
 * Shoot screen: audio layers, video import and recording (placeholder until its issue lands).
 */
package com.ixvanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Toolbar buttons of this part. */
@Composable
internal fun RowScope.AudioTools(st: ShootState) {}

/** Dialogs of this part, over the whole screen. */
@Composable
internal fun AudioDialogs(st: ShootState) {}
