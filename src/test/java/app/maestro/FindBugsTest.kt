/*
 * Drives findBugs as the command line would. user.home is moved to a temporary home so the
 * installer finds a ready 2.7.0 install, and standard input holds a draft.
 */
package app.maestro

import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class FindBugsTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun `the start refuses other words and runs a draft with the installed stand-in`() = runBlocking {
        // Without a flow, the run words match no command and give the usage status 2.
        assertEquals(2, findBugs(listOf("find-bugs", "run", "maestro")))
        // The copied jar under maestro/2.7.0/lib lets the run find the tools installed without
        // downloading anything.
        val lib = home.resolve(".find-bugs/maestro/2.7.0/lib").createDirectories()
        stubTools.resolve("lib/maestro-client.jar").copyTo(lib.resolve("maestro-client.jar"))
        val (userHome, input) = System.getProperty("user.home") to System.`in`
        System.setProperty("user.home", home.toString())
        System.setIn("appId: com.example\n---\n- launchApp\n".byteInputStream())
        try {
            assertEquals(0, findBugs(listOf("find-bugs", "run", "maestro", "-", "emulator-5554")))
        } finally {
            System.setProperty("user.home", userHome)
            System.setIn(input)
        }
        // The draft was written into the run's own folder and ran from there.
        val runDir = home.resolve(".find-bugs/runs").listDirectoryEntries().single()
        assertEquals(listOf("draft.yaml", "report.xml"), runDir.listDirectoryEntries().map { it.name }.sorted())
        assertContains(runDir.resolve("report.xml").readText(), """classname="emulator-5554" name="draft.yaml"""")
    }
}
