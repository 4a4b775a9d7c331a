/*
 * Shoot screen: the layer editor (placeholder until its issue lands).
 */
package com.ixvanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Toolbar buttons of this part. */
@Composable
internal fun RowScope.LayerTools(st: ShootState) {}

/** The editor over the whole screen while st.editorOpen. */
@Composable
internal fun LayerEditor(st: ShootState) {}
