/*
 * Checks a Maestro flow request and starts it through the CliClient as a launch of the Maestro CLI
 * on the current JVM. The flow is either a YAML file inside the open folder or draft YAML that is
 * passed inline. run first checks the device ID. It then runs prepareRun on the IO dispatcher,
 * which resolves the real folder, validates the flow and writes any draft into a fresh run
 * directory. Next it builds the environment, JVM arguments and target, and submits them. It reads
 * the command that comes back to tell whether the client returned a different run that was already
 * going. In that case, and when submission fails, it deletes the run directory.
 */
package app.maestro

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroRun
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.Comparator
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

internal class MaestroFlowRunner(
    private val client: CliClient,
    private val workspaceDir: Path,
    private val toolsDir: Path,
) {
    suspend fun run(
        folder: Path,
        flow: MaestroFlow,
        device: String?,
        reuse: Boolean = false,
    ): MaestroRun {
        // "chromium" is rejected even though it matches the pattern. The pattern's first character
        // must be a letter, digit, '_' or '[', so "emulator-5554" passes while "-x" or "a b" fail.
        if (device != null &&
            (device.equals("chromium", ignoreCase = true) || !deviceIdPattern.matches(device))
        ) {
            throw ApiException(400, "Choose one Android device or iOS simulator ID.")
        }

        // Each call gets its own UUID directory. prepareRun creates it only for draft flows.
        val runDir = workspaceDir.resolve("runs").resolve(UUID.randomUUID().toString())
        // prepareRun does blocking filesystem work, and runInterruptible lets cancellation
        // interrupt it.
        val (realFolder, flowPath) = runInterruptible(Dispatchers.IO) {
            prepareRun(folder, flow, device, runDir)
        }

        // The cloud API key is blanked and the API URL points at loopback port 1. Maestro's state
        // is kept under the workspace through XDG_STATE_HOME.
        val environment = mapOf(
            "MAESTRO_CLI_NO_ANALYTICS" to "true",
            "MAESTRO_DISABLE_UPDATE_CHECK" to "true",
            "MAESTRO_CLI_ANALYSIS_NOTIFICATION_DISABLED" to "true",
            "MAESTRO_CLOUD_API_KEY" to "",
            "MAESTRO_API_URL" to "http://127.0.0.1:1",
            "XDG_STATE_HOME" to workspaceDir.toString(),
            "SE_OFFLINE" to "true",
            "SE_AVOID_STATS" to "true",
        )
        val output = runDir.resolve("report.xml")
        // The launch uses the java binary of the running JVM, with ".exe" appended on Windows.
        val javaExecutable = Path.of(
            System.getProperty("java.home"),
            "bin",
            if (System.getProperty("os.name").startsWith("Windows")) "java.exe" else "java",
        )
        val mobile = device != null
        val deviceArguments = if (device != null) {
            listOf("--device", device)
        } else {
            listOf("--platform", "web")
        }

        val configuration = RunConfigurationRequest(
            name = "Maestro · ${flowPath.fileName}".take(120),
            launch = RunLaunch(
                executable = javaExecutable.toString(),
                arguments = listOf(
                    "--enable-native-access=ALL-UNNAMED",
                    "-Dhttp.proxyHost=127.0.0.1",
                    "-Dhttp.proxyPort=1",
                    "-Dhttps.proxyHost=127.0.0.1",
                    "-Dhttps.proxyPort=1",
                    "-cp",
                    "${toolsDir.resolve("lib")}${File.separator}*",
                    "maestro.cli.AppKt",
                ) + deviceArguments + listOf("test") +
                    (if (mobile) emptyList() else listOf("--headless")) +
                    listOf(
                        "--format", "JUNIT",
                        "--output", output.toString(),
                        "--debug-output", runDir.toString(),
                        "--test-output-dir", runDir.toString(),
                        flowPath.toString(),
                    ),
            ),
            environment = environment,
            iconId = "maestro",
        )
        // All web runs share the single target "maestro:web", while mobile runs are keyed per
        // lowercased device ID.
        val target = if (device != null) "mobilepilot:${device.lowercase()}" else "maestro:web"
        // On any throwable, cancellation included, the unused run directory is removed before the
        // exception is rethrown.
        val response = try {
            client.runFlow(realFolder, target, configuration)
        } catch (exception: Throwable) {
            deleteRunDirectory(runDir)
            throw exception
        }
        // The report path is the argument right after "--output" in the command the client
        // actually holds.
        val report = Path.of(response.command[response.command.indexOf("--output") + 1])
        // Another report path means the client handed back a run that was already going.
        if (report != output) {
            deleteRunDirectory(runDir)
            // Reuse is accepted only for the same real folder and the same flow path. A draft
            // never matches, because its path lies under a new UUID directory on every call, so a
            // second draft run always gets 409.
            if (!reuse ||
                response.root != realFolder.toString() ||
                response.command.last() != flowPath.toString()
            ) {
                throw ApiException(
                    409,
                    if (!mobile) "A web flow is already running."
                    else "Another mobile flow is running on this device.",
                )
            }
        }
        // For a reused run, report points into the other run's directory.
        return MaestroRun(run = response, report = report)
    }

    // Removes the run directory even when the caller was cancelled; failures are ignored.
    private suspend fun deleteRunDirectory(runDir: Path) {
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                if (Files.exists(runDir)) {
                    // Reverse ordering puts children before their parents, so each directory is
                    // already empty when it is deleted.
                    Files.walk(runDir).use { paths ->
                        paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
                    }
                }
            }
        }
    }

    /**
     * workspace is already a real path, and toRealPath follows symlinks, so the startsWith check
     * compares real locations. "../x.yaml" or a link leading outside the folder fails. The
     * extension check ignores case, so "Flow.YML" is accepted, while "Makefile" yields an empty
     * extension and is rejected.
     */
    private fun resolveFlow(workspace: Path, relative: String): Path {
        val relativePath = try {
            Path.of(relative)
        } catch (_: InvalidPathException) {
            throw ApiException(400, "Choose a workspace-relative YAML flow.")
        }
        if (relativePath.isAbsolute) {
            throw ApiException(400, "Choose a workspace-relative YAML flow.")
        }
        val resolved = try {
            workspace.resolve(relativePath).toRealPath()
        } catch (_: IOException) {
            throw ApiException(400, "The selected flow does not exist or cannot be read.")
        }
        val extension = resolved.fileName.toString().substringAfterLast('.', "").lowercase()
        if (!resolved.startsWith(workspace) || !resolved.isRegularFile() || extension !in setOf(
                "yaml",
                "yml",
            )
        ) {
            throw ApiException(400, "Choose a YAML flow file inside the open folder.")
        }
        return resolved
    }

    private fun readFlowFile(path: Path): String {
        // At most one byte over the limit is read, so an oversized file is detected without
        // reading all of it. 524288 bytes pass, and 524289 bytes are rejected.
        val bytes = path.inputStream().use { it.readNBytes(maximumFlowBytes + 1) }
        if (bytes.size > maximumFlowBytes) throw ApiException(
            400,
            "A Maestro web flow may be at most 512 KiB.",
        )
        return bytes.decodeToString()
    }

    /**
     * Only the first YAML document is parsed, with duplicate keys rejected. If that document is
     * not a mapping, header becomes null and the url check fails.
     */
    private fun validateFlowHeader(yaml: String) {
        val header = try {
            @Suppress("UNCHECKED_CAST")
            Yaml(
                SafeConstructor(
                    LoaderOptions().apply { isAllowDuplicateKeys = false },
                ),
            ).loadAll(yaml).iterator().takeIf(Iterator<*>::hasNext)?.next() as? Map<String, Any?>
        } catch (_: YAMLException) {
            throw ApiException(400, "The Maestro flow has an invalid YAML header.")
        }
        val url = header?.get("url") as? String
        val parsed = url?.runCatching(::URI)?.getOrNull()
        if (parsed?.scheme !in setOf("http", "https") ||
            parsed?.host !in setOf("localhost", "127.0.0.1", "[::1]") ||
            parsed?.userInfo != null
        ) {
            throw ApiException(
                400,
                "Set the Maestro flow's url to a local HTTP or HTTPS app, such as http://127.0.0.1:5173.",
            )
        }
    }

    private fun prepareRun(
        folder: Path,
        flow: MaestroFlow,
        device: String?,
        runDir: Path,
    ): Pair<Path, Path> {
        val realFolder = try {
            folder.toRealPath()
        } catch (_: IOException) {
            throw ApiException(409, "The open folder is no longer available.")
        }
        val flowPath = (flow as? MaestroFlow.File)?.let {
            resolveFlow(realFolder, it.path)
        }
        val draftYaml = (flow as? MaestroFlow.Draft)?.yaml
        // The size limit counts UTF-8 bytes, not characters, and whitespace-only drafts are
        // rejected.
        if (draftYaml?.takeIf {
                it.isBlank() || it.toByteArray().size > maximumFlowBytes
            } != null) {
            throw ApiException(400, "Enter a nonempty Maestro YAML flow of at most 512 KiB.")
        }
        // The url header is checked only for web runs. A file flow is read for this check with the
        // size cap.
        if (device == null) {
            validateFlowHeader(draftYaml ?: readFlowFile(requireNotNull(flowPath)))
        }
        // The install check comes after the input checks, so input errors are reported first.
        if (!toolsDir.resolve("lib/maestro-client.jar").isRegularFile()) {
            throw ApiException(
                503,
                "Maestro is not installed yet. Install it from Find Bugs (one click), or run `wtfcode find-bugs install maestro`.",
            )
        }
        // A file flow runs in place, while a draft is written to draft.yaml inside the run
        // directory.
        val runnableFlow = flowPath ?: runDir.createDirectories().resolve("draft.yaml").also {
            Files.writeString(it, requireNotNull(draftYaml))
        }
        return realFolder to runnableFlow
    }

    private companion object {
        /**
         * 512 KiB is 524288 bytes, and this cap applies to both file and draft flows.
         */
        private const val maximumFlowBytes = 512 * 1024

        private val deviceIdPattern = Regex(
            "[A-Za-z0-9_\\[][A-Za-z0-9_.:\\[\\]%-]*",
        )
    }
}
