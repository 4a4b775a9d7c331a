/*
 * Invoking it records the bound project as the deletion target in shared state.
 */
package com.ixvanor.app

import androidx.compose.runtime.MutableState

internal class ProjectDeleteAction(
    private val project: ProjectInfo,
    private val deleteTarget: MutableState<ProjectInfo?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = project
    }
}
