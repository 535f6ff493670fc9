package com.altatix.client.response

/** A run the client started: the whole [command] (the executable, then its arguments) and the [root] it runs in. */
data class RunResponse(val command: List<String>, val root: String)
