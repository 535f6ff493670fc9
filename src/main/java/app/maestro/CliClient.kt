/*
 * runFlow builds the command from the launch's executable and arguments, starts it in the root
 * with the configuration's environment added, and stores the process with its response under the
 * target, where the next call for that target looks first.
 */
package app.maestro

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse
import java.nio.file.Path

/**
 * Starts runs as child processes whose output goes to this process's output. A target has at
 * most one run: while the one started for it is alive, it is handed back instead of a new one.
 */
class CliClient {
    private val runs = HashMap<String, Pair<Process, RunResponse>>()

    /**
     * Holding one lock over the check and the store keeps two callers from both starting a process
     * for the same target.
     */
    @Synchronized
    fun runFlow(root: Path, target: String, configuration: RunConfigurationRequest): RunResponse {
        runs[target]?.takeIf { it.first.isAlive }?.let { return it.second }
        val command = listOf(configuration.launch.executable) + configuration.launch.arguments
        val process = ProcessBuilder(command)
            .directory(root.toFile())
            .redirectOutput(ProcessBuilder.Redirect.INHERIT)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .apply { environment().putAll(configuration.environment) }
            .start()
        return RunResponse(command, root.toString()).also { runs[target] = process to it }
    }
}
