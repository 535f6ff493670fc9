package app.maestro

import com.altatix.client.response.RunResponse
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

/** Runs a Maestro flow file through the executor and returns its run record. */
class FlowRunner(
    cliClient: CliClient,
    workspaceDir: Path,
    toolsDir: Path,
) {
    /**
     * One executor per runner, so every runFlow call shares this client and the same workspace and
     * tools directories.
     */
    private val executor = MaestroFlowRunner(cliClient, workspaceDir, toolsDir)

    /** Run the flow file [flowPath] in [folder] on [device], returning the executor's [RunResponse]. */
    suspend fun runFlow(
        folder: Path,
        flowPath: String,
        device: String,
    ): RunResponse = executor.run(folder, MaestroFlow.File(flowPath), device, true).run
}
