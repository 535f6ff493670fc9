/*
 * Reads the command words and either installs the pinned release through MaestroInstaller,
 * printing each progress report, or runs one flow with the tools at the installer's path. A flow
 * file on a device goes through FlowRunner, while a draft from standard input or any web run goes
 * through MaestroFlowRunner. Both runners share one CliClient and use the .find-bugs folder in the
 * user's home as their workspace. A refusal raised as ApiException prints its message and gives
 * status 1.
 */
package app.maestro

import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * The start: `find-bugs install maestro` installs the pinned release, and
 * `find-bugs run maestro FLOW [DEVICE]` runs, in the current folder, the flow file FLOW (or with `-`
 * a draft read from standard input) on DEVICE, or on the web when no device is given.
 */
fun main(args: Array<String>) {
    exitProcess(runBlocking { findBugs(args.toList()) })
}

/** Carries out the command [args] and returns the exit status. */
internal suspend fun findBugs(args: List<String>): Int {
    val workspace = Path.of(System.getProperty("user.home"), ".find-bugs")
    val installer = MaestroInstaller(workspace.resolve("maestro"))
    try {
        when {
            // The first word must be find-bugs itself, and any extra word falls through to the
            // usage message.
            args == listOf("find-bugs", "install", "maestro") -> {
                val path = installer.install { progress ->
                    println("Downloaded ${progress.done}${progress.total?.let { " of $it" } ?: ""} bytes")
                }
                println("${installer.displayName} is installed in $path")
            }
            // Four words leave the device out and run on the web. With five words, args[4] is the
            // device, as in find-bugs run maestro login.yaml emulator-5554.
            args.size in 4..5 && args.take(3) == listOf("find-bugs", "run", "maestro") -> {
                val tools = installer.installPath
                val folder = Path.of(System.getProperty("user.dir"))
                val client = CliClient()
                val device = args.getOrNull(4)
                val run = if (args[3] != "-" && device != null) {
                    FlowRunner(client, workspace, tools).runFlow(folder, args[3], device)
                } else {
                    val flow = if (args[3] == "-") MaestroFlow.Draft(System.`in`.readAllBytes().decodeToString())
                    else MaestroFlow.File(args[3])
                    MaestroFlowRunner(client, workspace, tools).run(folder, flow, device).run
                }
                // The run's output shows on this terminal until its process has ended.
                ProcessHandle.current().children().forEach { it.onExit().join() }
                println("JUnit report: ${run.command[run.command.indexOf("--output") + 1]}")
            }
            else -> {
                System.err.println("Usage: find-bugs install maestro | find-bugs run maestro FLOW|- [DEVICE]")
                return 2
            }
        }
    } catch (e: ApiException) {
        System.err.println(e.message)
        return 1
    }
    return 0
}
