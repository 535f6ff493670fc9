package com.altatix.mobilepilot

/** The Maestro flow a run executes: a flow file path, or draft YAML. */
sealed interface MaestroFlow {
    /**
     * File names a flow by its path string; Draft carries the YAML text itself.
     */
    data class File(val path: String) : MaestroFlow
    data class Draft(val yaml: String) : MaestroFlow
}
