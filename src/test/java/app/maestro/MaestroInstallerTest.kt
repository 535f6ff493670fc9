/*
 * Serves release archives from a local HttpServer, each route with its own status, body and
 * declared length. The tests build a MaestroInstaller of version 2.7.0 whose checksum and URL
 * point at that route. They check that an install unpacks the lib jars, reports progress up to the
 * archive size, removes other version folders but keeps dot-folders, and downloads only once. They
 * also check that every refused download leaves the tools folder empty, and that the bundled
 * release is pinned.
 */
package app.maestro

import com.altatix.mobilepilot.InstallProgress
import com.altatix.mobilepilot.MaestroRelease
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class MaestroInstallerTest {
    @TempDir
    lateinit var dir: Path
    private val tools by lazy { dir.resolve("tools") }
    /**
     * Counts every request so a repeated install can be shown to reuse the first download.
     */
    private val requests = AtomicInteger()
    private val routes = HashMap<String, Triple<Int, ByteArray, Long>>()
    /**
     * Port 0 lets the system pick a free port, which server.address.port reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            val (status, body, length) = routes.getValue(exchange.requestURI.path)
            // The declared length goes out as the response length even when it differs from the
            // body, which is how a cut download is served.
            exchange.sendResponseHeaders(status, length)
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    /** An installer of version 2.7.0 whose release is [body], served at /[name]. */
    private fun serve(
        name: String,
        body: ByteArray,
        status: Int = 200,
        sha256: String = sha256(body),
        length: Long = body.size.toLong(),
    ): MaestroInstaller {
        routes["/$name"] = Triple(status, body, length)
        // sha256 defaults to the body's own digest, so the checksum matches unless a test passes
        // another.
        return MaestroInstaller(tools, MaestroRelease("2.7.0", sha256, URI("http://127.0.0.1:${server.address.port}/$name")))
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Each entry holds its own name as content, so archives with different names also have
     * different digests.
     */
    private fun zip(vararg names: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            for (name in names) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(name.toByteArray())
            }
        }
    }.toByteArray()

    private fun status(installer: MaestroInstaller) =
        assertFailsWith<ApiException> { runBlocking { installer.install {} } }.status

    @Test
    fun `an install unpacks the jars, reports every byte and prunes other versions, downloading once`() = runBlocking {
        val archive = zip("maestro/lib/maestro-client.jar", "maestro/lib/maestro-utils.jar", "maestro/bin/maestro")
        val installer = serve("maestro.zip", archive)
        tools.resolve("2.6.0").createDirectories()
        tools.resolve(".cache").createDirectories()
        val progress = mutableListOf<InstallProgress>()

        // Two installs run concurrently and both must return the 2.7.0 folder.
        val installs = List(2) { async { installer.install { progress += it } } }.awaitAll()

        assertEquals(List(2) { tools.resolve("2.7.0") }, installs)
        // Only the two jars end up in lib.
        assertEquals(
            setOf("maestro-client.jar", "maestro-utils.jar"),
            installer.installPath.resolve("lib").listDirectoryEntries().map { it.name }.toSet(),
        )
        // The last progress report carries the full archive size for both values.
        assertEquals(InstallProgress(archive.size.toLong(), archive.size.toLong()), progress.last())
        // 2.6.0 is removed while .cache stays.
        assertEquals(setOf("2.7.0", ".cache"), tools.listDirectoryEntries().map { it.name }.toSet())
        installer.install {}
        // The third install finds the version present and sends no request, so the count stays at
        // one.
        assertEquals(1, requests.get())
    }

    @Test
    fun `a refused download leaves no install and no scratch folder`() {
        val client = zip("maestro/lib/maestro-client.jar")
        // Each installer is paired with the status it must fail with. A checksum of other content,
        // a 404, a body that is not a zip, or a zip without maestro/lib/maestro-client.jar at that
        // exact place gives 502. A body shorter than its declared length, or a port where nothing
        // listens, gives 503.
        val refusals = listOf(
            serve("other.zip", client, sha256 = sha256(zip("maestro/lib/other.jar"))) to 502,
            serve("missing.zip", client, status = 404) to 502,
            serve("text.zip", "not a zip".toByteArray()) to 502,
            serve("engineless.zip", zip("maestro/lib/maestro-utils.jar", "maestro/lib/x/maestro-client.jar")) to 502,
            serve("cut.zip", client, length = client.size + 100L) to 503,
            MaestroInstaller(tools, MaestroRelease("2.7.0", sha256(client), URI("http://127.0.0.1:1/maestro.zip"))) to 503,
        )
        for ((installer, status) in refusals) {
            assertEquals(status, status(installer))
            // After each failure the tools folder is empty, with no version folder and no scratch
            // folder.
            assertEquals(emptyList(), tools.listDirectoryEntries())
        }

        // A 2.7.0 folder already present with other files in it gives 409, and those files are
        // kept.
        tools.resolve("2.7.0").createDirectories().resolve("notes.txt").writeText("mine")
        assertEquals(409, status(serve("maestro.zip", client)))
        assertTrue(tools.resolve("2.7.0/notes.txt").exists())
    }

    @Test
    fun `the build pins its release and the release's GitHub url`() {
        // MaestroRelease.load must return exactly this version, digest and URL.
        assertEquals(
            MaestroRelease(
                "2.7.0",
                "a4ccab6b604617e7aef6db4f885666056eabe5cfa32befaa3bc994041b8fcbb5",
                URI("https://github.com/mobile-dev-inc/Maestro/releases/download/cli-2.7.0/maestro.zip"),
            ),
            MaestroRelease.load(),
        )
    }
}
