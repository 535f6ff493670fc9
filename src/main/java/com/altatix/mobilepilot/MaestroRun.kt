package com.altatix.mobilepilot

import com.altatix.client.response.RunResponse
import java.nio.file.Path

/** The outcome of a Maestro run: the [run] record and the [report] path. */
data class MaestroRun(val run: RunResponse, val report: Path)
