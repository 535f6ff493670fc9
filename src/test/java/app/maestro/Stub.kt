/*
 * Compiles the Java file under stubs with the system compiler into a temporary folder, then packs
 * its one class into lib/maestro-client.jar. The lazy delegate does this once and shares the
 * folder across tests.
 */
package app.maestro

import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories

/** A tools folder whose `lib/maestro-client.jar` is the Maestro CLI stand-in from stubs/, built once. */
val stubTools: Path by lazy {
    val tools = Files.createTempDirectory("maestro-tools")
    val classes = tools.resolve("classes")
    val compiled = ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-d", classes.toString(), "stubs/maestro/cli/AppKt.java")
    // The compiler returns nonzero when compiling fails, which stops the tests here with this
    // message.
    check(compiled == 0) { "The stand-in in stubs/ does not compile." }
    val jar = tools.resolve("lib").createDirectories().resolve("maestro-client.jar")
    JarOutputStream(Files.newOutputStream(jar)).use { out ->
        out.putNextEntry(JarEntry("maestro/cli/AppKt.class"))
        Files.copy(classes.resolve("maestro/cli/AppKt.class"), out)
    }
    tools
}

/** Waits until every run this process started has ended. */
fun awaitRuns() = ProcessHandle.current().children().forEach { it.onExit().join() }
