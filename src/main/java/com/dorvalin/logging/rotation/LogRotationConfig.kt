package com.dorvalin.logging.rotation

/**
 * Settings of the session rotation.
 *
 * @param enabled Whether old sessions are deleted at all
 * @param retentionDays Sessions older than this many days may be deleted
 * @param preserveRecentSessions How many of those old sessions are kept all the same
 */
data class LogRotationConfig(
    val enabled: Boolean = true,
    val retentionDays: Int = 7,
    val preserveRecentSessions: Int = 5
)
