/*
 * Deletes whole logging sessions that fall outside a retention window, while keeping back a set
 * number of them. rotateLogs computes a cutoff from config.retentionDays and asks LogRepository
 * for the sessions older than it. It trims off the last preserveRecentSessions entries and passes
 * the rest to deleteSessions in one call. Every exit (disabled, nothing to do, success or
 * failure, but not cancellation) returns a RotationResult rather than throwing, and skippedReason
 * or error tells the cases apart.
 */
package com.dorvalin.logging.rotation

import com.dorvalin.logging.storage.LogRepository
import java.util.Date
import kotlinx.coroutines.CancellationException
import timber.log.Timber

/**
 * Rotates old logs by session.
 * Deletes entire sessions older than the retention period, keeping a number of recent sessions.
 *
 * Strategy:
 * - Delete whole sessions at once
 * - Protect recent sessions (respects preserveRecentSessions)
 */
class SessionRotator(
    private val logRepository: LogRepository,
    private val config: LogRotationConfig
) {

    suspend fun rotateLogs(): RotationResult {
        // Read before the enabled check, so even the disabled path reports an elapsed time,
        // normally close to zero.
        val startTime = System.currentTimeMillis()

        // Early return if rotation disabled
        if (!config.enabled) {
            Timber.d("Log rotation disabled by configuration")
            return RotationResult(
                deletedSessionCount = 0,
                estimatedDeletedLogCount = 0,
                durationMs = System.currentTimeMillis() - startTime,
                skippedReason = "Rotation disabled"
            )
        }

        return try {
            // Calculate cutoff timestamp (retention period)
            val cutoffMs = System.currentTimeMillis() - (config.retentionDays * 24 * 60 * 60 * 1000L)
            // Example: a retentionDays of 7 gives 7 × 86,400,000 = 604,800,000 ms, so the cutoff
            // is exactly one week before now.
            Timber.d("Log rotation: cutoff time = ${Date(cutoffMs)} (${config.retentionDays} days ago)")

            // Get sessions older than the cutoff
            val candidateSessions = logRepository.getSessionsOlderThan(cutoffMs)

            // The repository returned nothing past the cutoff, so there is nothing to trim or
            // delete.
            if (candidateSessions.isEmpty()) {
                Timber.d("Log rotation: no sessions older than ${Date(cutoffMs)} found")
                return RotationResult(
                    deletedSessionCount = 0,
                    estimatedDeletedLogCount = 0,
                    durationMs = System.currentTimeMillis() - startTime,
                    skippedReason = "No old sessions"
                )
            }

            // Apply unified preservation logic using preserveRecentSessions as the single threshold
            val sessionsToDelete = if (candidateSessions.size > config.preserveRecentSessions) {
                // Keeps the last preserveRecentSessions entries in the order the repository
                // returned them. With 5 candidates and a threshold of 2, the first 3 are deleted,
                // and a threshold of 0 deletes all 5.
                candidateSessions.dropLast(config.preserveRecentSessions)
            } else {
                Timber.d("Log rotation: only ${candidateSessions.size} old sessions found, preserving all (threshold: ${config.preserveRecentSessions})")
                emptyList()
            }

            // This is true only when the branch above chose emptyList, because a size above the
            // threshold always leaves at least one session to delete.
            if (sessionsToDelete.isEmpty()) {
                return RotationResult(
                    deletedSessionCount = 0,
                    estimatedDeletedLogCount = 0,
                    durationMs = System.currentTimeMillis() - startTime,
                    skippedReason = "All sessions preserved (threshold: ${config.preserveRecentSessions})"
                )
            }

            val sessionsCount = sessionsToDelete.size

            // Delete entire sessions at once
            logRepository.deleteSessions(sessionsToDelete)

            val duration = System.currentTimeMillis() - startTime

            Timber.i(
                "Log rotation completed: deleted $sessionsCount sessions in ${duration}ms " +
                        "(retention: ${config.retentionDays}d, preserved: ${config.preserveRecentSessions})"
            )

            // The log count is never measured: 3 deleted sessions are reported as 300.
            RotationResult(
                deletedSessionCount = sessionsCount,
                estimatedDeletedLogCount = sessionsCount * 100, // Rough estimate: assume average 100 logs per session
                durationMs = duration
            )

        } catch (e: CancellationException) {
            // A cancelled rotation is passed on to the caller, not reported as an error.
            throw e
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            Timber.e(e, "Log rotation failed after ${duration}ms: ${e.message}")
            // Falls back to the exception class name when the message is null, so error is always
            // non-null on this path and skippedReason stays null.
            val errorMsg = e.message ?: e.javaClass.name

            RotationResult(
                deletedSessionCount = 0,
                estimatedDeletedLogCount = 0,
                durationMs = duration,
                error = errorMsg
            )
        }
    }
}
