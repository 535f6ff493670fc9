/*
 * Checks MaestroFlowRunner and FlowRunner against the tools folder that stubTools builds. A flow
 * runs on a device, or headless on the web when there is no device, and its JUnit report names the
 * flow and the target. Bad device IDs, paths outside or missing from the folder, non-YAML files,
 * empty drafts and malformed web headers give 400. A missing folder or a busy target gives 409,
 * and a missing install gives 503.
 */
package app.maestro

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class MaestroFlowRunnerTest {
    @TempDir
    lateinit var dir: Path
    /**
     * toRealPath needs the folder to exist, so it is created first.
     */
    private val folder by lazy { dir.resolve("app").createDirectories().toRealPath() }
    private val workspace by lazy { dir.resolve("workspace") }
    /**
     * The runners and occupy share this one CliClient, so a process that occupy starts counts as
     * that target's run for the runners.
     */
    private val client = CliClient()
    private val runner by lazy { MaestroFlowRunner(client, workspace, stubTools) }

    private fun flow(name: String, yaml: String = "appId: com.example\n---\n- launchApp\n") =
        folder.resolve(name).apply { writeText(yaml) }

    /**
     * Runs the flow, expects an ApiException and returns its status. The runner and folder default
     * to the shared ones.
     */
    private fun status(flow: MaestroFlow, device: String?, runner: MaestroFlowRunner = this.runner, folder: Path = this.folder) =
        assertFailsWith<ApiException> { runBlocking { runner.run(folder, flow, device) } }.status

    @Test
    fun `a flow file runs on a device through FlowRunner and its report names the flow and the device`() = runBlocking {
        flow("login.yaml")
        val run = FlowRunner(client, workspace, stubTools).runFlow(folder, "login.yaml", "emulator-5554")
        // Waits for the child process to finish writing its report before the report is read.
        awaitRuns()
        assertEquals(folder.toString(), run.root)
        // The report path is the word after --output in the command the runner built.
        val report = Path.of(run.command[run.command.indexOf("--output") + 1]).readText()
        assertContains(report, """classname="emulator-5554" name="login.yaml"""")
    }

    @Test
    fun `a web flow runs headless on the web platform`() = runBlocking {
        flow("web.yaml", "url: http://127.0.0.1:5173\n---\n- launchApp\n")
        val run = runner.run(folder, MaestroFlow.File("web.yaml"), null)
        awaitRuns()
        assertTrue(run.run.command.containsAll(listOf("--platform", "web", "--headless")))
        assertContains(run.report.readText(), """classname="web" name="web.yaml"""")
    }

    @Test
    fun `device IDs that read as options or name the browser are refused`() {
        flow("login.yaml")
        // A device ID with a leading dash or the browser's name gives 400 before anything starts.
        for (device in listOf("-x", "Chromium")) assertEquals(400, status(MaestroFlow.File("login.yaml"), device))
    }

    @Test
    fun `the folder must exist and the flow must be a YAML file inside it`() {
        val login = flow("login.yaml")
        flow("notes.txt")
        dir.resolve("outside.yaml").writeText("- launchApp\n")
        // A folder that does not exist gives 409, unlike the flow-path errors below, which give
        // 400.
        assertEquals(409, status(MaestroFlow.File("login.yaml"), "emulator-5554", folder = folder.resolve("gone")))
        // An absolute path, an escape through .., a missing file and a non-YAML file are each
        // refused. The path labels a failing assertion.
        for (path in listOf(login.toString(), "../outside.yaml", "missing.yaml", "notes.txt")) {
            assertEquals(400, status(MaestroFlow.File(path), "emulator-5554"), path)
        }
    }

    @Test
    fun `a run needs Maestro installed`() {
        flow("login.yaml")
        val bare = MaestroFlowRunner(client, workspace, dir.resolve("tools"))
        assertEquals(503, status(MaestroFlow.File("login.yaml"), "emulator-5554", runner = bare))
    }

    @Test
    fun `a web flow needs a well-formed header with a local url and at most 512 KiB`() {
        // Each header breaks one rule: no url at all, a host that is not local, user info in the
        // url, YAML that does not parse, a repeated key, and a comment long enough to push the
        // file past 512 KiB.
        val headers = listOf(
            "appId: com.example\n",
            "url: https://example.com\n",
            "url: http://me@localhost:3000\n",
            "url: [http://localhost\n",
            "url: http://localhost\nurl: http://localhost\n",
            "url: http://localhost\n#" + "x".repeat(512 * 1024),
        )
        for (header in headers) {
            flow("web.yaml", header + "---\n- launchApp\n")
            assertEquals(400, status(MaestroFlow.File("web.yaml"), null), header.take(40))
        }
    }

    @Test
    fun `an empty draft is refused`() {
        // A draft holding only whitespace counts as empty.
        assertEquals(400, status(MaestroFlow.Draft(" \n"), "emulator-5554"))
    }

    @Test
    fun `a busy target hands back its own flow and refuses another, leaving no run folder`() = runBlocking {
        val login = flow("login.yaml")
        // Starts a shell that blocks reading a line, so it stays alive until destroyed. The words
        // after the script become only its positional parameters. The target keys mimic the
        // runners': mobilepilot: plus the device, or maestro:web.
        fun occupy(target: String) = client.runFlow(
            folder,
            target,
            RunConfigurationRequest(
                "busy",
                RunLaunch("sh", listOf("-c", "read line", "--output", dir.resolve("busy.xml").toString(), login.toString())),
                emptyMap(),
                "maestro",
            ),
        )
        try {
            val busy = occupy("mobilepilot:emulator-5554")
            // The upper-case device ID still maps to the busy lower-case key, so FlowRunner hands
            // back that same run.
            assertEquals(busy, FlowRunner(client, workspace, stubTools).runFlow(folder, "login.yaml", "EMULATOR-5554"))
            // A draft for the same device gets 409 rather than the busy run.
            assertEquals(409, status(MaestroFlow.Draft("- launchApp\n"), "emulator-5554"))
            occupy("maestro:web")
            assertEquals(409, status(MaestroFlow.Draft("url: http://localhost:3000\n"), null))
            // None of the refused runs left a folder under runs.
            assertEquals(emptyList(), workspace.resolve("runs").listDirectoryEntries())
        } finally {
            // Destroys the blocked shells even when an assertion fails.
            ProcessHandle.current().children().forEach { it.destroy() }
        }
    }
}
