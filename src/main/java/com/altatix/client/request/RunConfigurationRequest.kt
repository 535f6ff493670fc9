package com.altatix.client.request

/** What the client runs: a display [name], how to [launch] it, extra [environment] and an icon. */
data class RunConfigurationRequest(
    val name: String,
    val launch: RunLaunch,
    val environment: Map<String, String>,
    val iconId: String,
)
