/*
 * Invoking it hands the bound project's id to the open callback.
 */
package com.ixvanor.app

internal class ProjectOpenAction(
    private val onOpenProject: (String) -> Unit,
    private val project: ProjectInfo,
) : () -> Unit {
    override fun invoke() {
        onOpenProject(project.id)
    }
}
