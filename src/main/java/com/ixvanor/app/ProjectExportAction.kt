/*
 * Invoking it records the bound project as the export target in shared state.
 */
package com.ixvanor.app

import androidx.compose.runtime.MutableState

internal class ProjectExportAction(
    private val project: ProjectInfo,
    private val exportTarget: MutableState<ProjectInfo?>,
) : () -> Unit {
    override fun invoke() {
        exportTarget.value = project
    }
}
