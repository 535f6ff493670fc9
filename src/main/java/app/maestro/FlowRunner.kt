package app.maestro

import com.altatix.client.response.RunResponse
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

/** Runs a Maestro flow file through the executor and returns its run record. */
class FlowRunner(
    cliClient: CliClient,
    baseDir: Path,
    outputDir: Path,
) {
    /**
     * One executor per runner, so every runFlow call shares this client and the same base and
     * output directories.
     */
    private val executor = MaestroFlowRunner(cliClient, baseDir, outputDir)

    /** Run the flow file [flowPath] against [path], returning the executor's [RunResponse]. */
    suspend fun runFlow(
        path: Path,
        flowPath: String,
        name: String,
    ): RunResponse = executor.run(path, MaestroFlow.File(flowPath), name, true).run
}
