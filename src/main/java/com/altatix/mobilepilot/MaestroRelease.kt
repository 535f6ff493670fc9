package com.altatix.mobilepilot

import java.net.URI
import java.util.Properties

/**
 * The Maestro CLI release this build pins: a version and the SHA-256 of its `maestro.zip` asset, both read
 * from the bundled `maestro-release.properties`.
 */
data class MaestroRelease(
    val version: String,
    val sha256: String,
    val url: URI = URI("https://github.com/mobile-dev-inc/Maestro/releases/download/cli-$version/maestro.zip"),
) {
    companion object {
        fun load(): MaestroRelease {
            val props = Properties()
            // A relative name, so it resolves against this class's package directory on the
            // classpath.
            val stream = MaestroRelease::class.java.getResourceAsStream(
                "maestro-release.properties",
            ) ?: error("This build names no Maestro release: maestro-release.properties is missing.")
            stream.use { props.load(it) }
            // A missing key gives null, which fails the constructor's non-null parameter check
            // with an exception.
            return MaestroRelease(props.getProperty("version"), props.getProperty("sha256"))
        }
    }
}
