package app.maestro

import com.altatix.mobilepilot.InstallProgress
import com.altatix.mobilepilot.MaestroRelease
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.Comparator
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Downloads the pinned [MaestroRelease], checks it against its SHA-256 and activates it whole
 * or not at all.
 *
 * The install lives under `<installDir>/<version>/`:
 *  - `lib/` — the jars from the archive's `maestro/lib/`; `lib/maestro-client.jar` must be
 *    among them for the install to count as complete
 *
 * The install location is computed from the requested version rather than scanned for, so
 * directories of other versions are ignored and, once this version has been activated, pruned.
 *
 * Activation is one atomic move of the unpacked archive into place, so nothing is ever left
 * half-written.
 */
class MaestroInstaller(
    private val installDir: Path,
    private val release: MaestroRelease = MaestroRelease.load(),
    private val httpClient: HttpClient =
        HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build(),
) {
    private val mutex = Mutex()

    val installPath: Path get() = installDir.resolve(release.version)
    val displayName: String get() = "Maestro ${release.version}"

    /**
     * Activation moves the whole tree at once, so finding the marker means the install is
     * complete.
     */
    val isInstalled: Boolean
        get() = Files.isRegularFile(installPath.resolve(RequiredMarker))

    /** Returns the local install. Idempotent, even while two callers are racing. */
    suspend fun install(progress: suspend (InstallProgress) -> Unit): Path {
        // Fast path: already installed, so there is no need to take the lock. The check runs
        // interruptibly on the IO dispatcher, so a cancelled caller frees its thread.
        if (runInterruptible(Dispatchers.IO) { isInstalled }) return installPath
        // Only one download at a time: a caller that waited on the lock checks again and
        // answers with the first caller's install.
        return mutex.withLock {
            if (runInterruptible(Dispatchers.IO) { isInstalled }) installPath
            else downloadRelease(progress)
        }
    }

    private suspend fun downloadRelease(progress: suspend (InstallProgress) -> Unit): Path = coroutineScope {
        runInterruptible(Dispatchers.IO) { Files.createDirectories(installDir) }

        val request = HttpRequest.newBuilder(release.url)
            .timeout(Duration.ofMinutes(30))
            .GET()
            .build()

        // Progress is polled from a separate coroutine that reads the byte counter every
        // [pollInterval] while the body is being copied.
        val streamingResponse: HttpResponse<InputStream> =
            try {
                httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).await()
            } catch (e: IOException) {
                throw ApiException(503, "$displayName could not be downloaded: this machine could not reach GitHub. Check the network and try again.")
            }
        // With no Content-Length header, for example a chunked response, the total stays null and
        // progress reports no total.
        val totalBytes = streamingResponse.headers().firstValueAsLong("content-length")
            .takeIf { it.isPresent }
            ?.asLong
        // The counter is written by the IO thread doing the copy and read by the poller coroutine,
        // hence the atomic.
        val downloadedBytes = AtomicLong()
        val pollStatus = launch {
            while (true) {
                progress(InstallProgress(downloadedBytes.get(), totalBytes))
                delay(pollInterval)
            }
        }

        // The scratch directory is named with a leading dot, so the pruning in [activate]
        // leaves it alone; it is deleted in the finally below.
        val tempDir = runInterruptible(Dispatchers.IO) { Files.createTempDirectory(installDir, ".download-") }
        try {
            // Cancelling the caller interrupts this thread, which makes a blocking read throw.
            runInterruptible(Dispatchers.IO) {
                downloadBody(streamingResponse, tempDir, downloadedBytes)
            }
            // coroutineScope waits for its children, so the endless poller has to be cancelled
            // before the scope can return. Cancelling it first also keeps a stale count from
            // landing after the final report below.
            pollStatus.cancel()
            progress(InstallProgress(downloadedBytes.get(), totalBytes))
            return@coroutineScope installPath
        } finally {
            // The scratch directory is deleted whether the download worked or not, even when
            // the caller has been cancelled.
            pollStatus.cancel()
            // NonCancellable lets the cleanup run even after the caller is cancelled. It runs on
            // IO because deleting files blocks.
            withContext(NonCancellable + Dispatchers.IO) { deleteRecursively(tempDir) }
        }
    }

    private fun downloadBody(response: HttpResponse<InputStream>, tempDir: Path, counter: AtomicLong) {
        try {
            response.body().use { body ->
                val status = response.statusCode()
                if (status != 200) {
                    // Leaving through this throw still closes the body, because it is inside use.
                    throw ApiException(502, "$displayName could not be downloaded (GitHub answered $status).")
                }

                val archive = tempDir.resolve("maestro.zip")
                val digest = MessageDigest.getInstance("SHA-256")
                try {
                    // Counting wraps the raw body, so the count covers bytes read even when the
                    // copy later fails. The digest sees exactly the bytes written to the archive.
                    val stream = DigestInputStream(ByteCountingStream(body, counter), digest)
                    Files.copy(stream, archive)
                } catch (e: IOException) {
                    // An interrupted copy is a cancellation, not a broken download: pass it on
                    // as it is.
                    if (e.isCancellation) throw e
                    throw ApiException(503, "$displayName stopped arriving part way through its download. Try again.")
                }

                // The archive is kept only if its SHA-256 matches the one pinned in the release.
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                // The hash is lowercase hex with two digits per byte (0x0a becomes "0a"), so
                // release.sha256 has to be written the same way, 64 characters long, to compare
                // equal.
                if (hash != release.sha256) {
                    throw ApiException(502, "The $displayName that arrived is not the one expected (its checksum differs), so it was not kept.")
                }

                val unpacked = Files.createDirectories(tempDir.resolve("unpacked"))
                val root = extractArchive(archive, unpacked)
                activate(root)
            }
        } catch (e: IOException) {
            // runInterruptible turns an InterruptedException into cancellation, so an interrupted
            // read leaves as a cancellation instead of surfacing as an I/O error.
            if (e.isCancellation) throw InterruptedException()
            throw e
        }
    }

    private fun extractArchive(archive: Path, installRoot: Path): Path {
        val lib = Files.createDirectories(installRoot.resolve("lib"))

        try {
            ZipFile(archive.toFile()).use { zip ->
                for (entry in zip.entries()) {
                    // Stop at the next entry once the worker thread has been interrupted.
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    // Only the jars under `maestro/lib/` are copied, flattened into `lib/`.
                    val name = archivePattern.matchEntire(entry.name)?.groupValues?.get(1) ?: continue
                    // A repeated entry name overwrites the earlier copy, so the last one in the
                    // archive wins.
                    zip.getInputStream(entry).use { jar ->
                        Files.copy(jar, lib.resolve(name), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        } catch (e: ZipException) {
            // Only a malformed archive is reported here. Other I/O errors pass through unchanged.
            throw ApiException(502, "The $displayName that arrived is not a valid archive, so it was not kept.")
        }

        // The unpacked archive must contain the client jar to be usable.
        if (!Files.isRegularFile(installRoot.resolve(RequiredMarker))) {
            throw ApiException(502, "The $displayName that arrived has no test engine in it, so it was not kept.")
        }
        return installRoot
    }

    private fun activate(source: Path) {
        try {
            // The source is under a temporary directory inside installDir, so both paths share a
            // file store, which ATOMIC_MOVE needs.
            Files.move(source, installPath, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: FileSystemException) {
            // The target already exists: that is success when it holds a complete install of
            // this version; anything else has to be removed by the user.
            if (!Files.exists(installPath)) throw e // not a lost race — surface the filesystem's answer
            if (!isInstalled) {
                throw ApiException(409, "$displayName's folder holds something else. Remove $installPath and try again.")
            }
        }

        // With this version in place, every other non-hidden directory in the install
        // directory is deleted. Hidden ones, such as download scratch, are left alone.
        Files.list(installDir).use { entries -> entries.toList() }
            .filter { it != installPath && !it.name.startsWith(".") && Files.isDirectory(it) }
            .forEach { deleteRecursively(it) }
    }

    /**
     * Whether a failed read means the worker was cancelled: the read was interrupted, or the
     * current thread carries the interrupt flag.
     */
    private val IOException.isCancellation: Boolean
        get() = cause is InterruptedException || Thread.currentThread().isInterrupted

    private companion object {
        private const val RequiredMarker = "lib/maestro-client.jar"
        /**
         * The name group excludes "/", so each jar lands directly in lib/, and deeper entries such
         * as maestro/lib/x/y.jar are skipped.
         */
        private val archivePattern = Regex("""maestro/lib/([A-Za-z0-9._+-]+\.jar)""")

        val pollInterval = 250.milliseconds

        fun deleteRecursively(path: Path) {
            // Walked paths sorted in reverse put children before their parents ("a/b" before "a"),
            // so each directory is empty by the time it is deleted.
            if (!Files.exists(path)) return
            Files.walk(path).use { walk ->
                walk.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
            }
        }
    }

    /** Adds the number of bytes read through it to [counter]. */
    private class ByteCountingStream(stream: InputStream, private val counter: AtomicLong) : FilterInputStream(stream) {
        override fun read(): Int {
            val read = super.read()
            if (read >= 0) counter.incrementAndGet()
            return read
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val read = super.read(b, off, len)
            // A zero-length read returns 0 and end of stream returns -1, and neither is counted.
            if (read > 0) counter.addAndGet(read.toLong())
            return read
        }
    }
}
