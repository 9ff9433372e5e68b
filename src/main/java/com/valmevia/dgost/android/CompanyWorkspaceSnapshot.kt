/*
 * Groups the current workspace, the workspace list and enabled module names.
 */
package com.valmevia.dgost.android

data class CompanyWorkspaceSnapshot(
    val current: CompanyWorkspace,
    val workspaces: List<CompanyWorkspace>,
    val enabledModules: Set<String>,
)
