/*
 * Seeds the rename field with the project's current name, then sets the project as rename target.
 */
package com.ixvanor.app

import androidx.compose.runtime.MutableState

internal class ProjectRenameAction(
    private val project: ProjectInfo,
    private val renameValue: MutableState<String>,
    private val renameTarget: MutableState<ProjectInfo?>,
) : () -> Unit {
    override fun invoke() {
        renameValue.value = project.name
        renameTarget.value = project
    }
}
