/*
 * Shoot screen: export, ZIP share and LAN share (placeholder until its issue lands).
 */
package com.ixvanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Toolbar buttons of this part. */
@Composable
internal fun RowScope.ShareTools(st: ShootState) {}

/** Dialogs of this part, over the whole screen. */
@Composable
internal fun ShareDialogs(st: ShootState) {}

/** The list screen's export dialog for one project (fps choice, progress, result). */
@Composable
internal fun ProjectExportDialog(project: ProjectInfo, onClose: () -> Unit) {}
