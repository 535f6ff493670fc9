package com.altatix.mobilepilot

/** Install progress: the amount [done] so far and, when known, the [total]. */
data class InstallProgress(val done: Long, val total: Long?)
