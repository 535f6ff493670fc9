package com.altatix.client.request

/** The program a run starts: its [executable] and the [arguments] after it. */
data class RunLaunch(val executable: String, val arguments: List<String>)
