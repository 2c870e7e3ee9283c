package com.dorvalin.logging.rotation

/**
 * Result of a rotation operation.
 *
 * @param deletedSessionCount Number of sessions deleted
 * @param estimatedDeletedLogCount Rough estimate of logs deleted (sessionCount * 100)
 * @param durationMs Time taken for the operation
 * @param skippedReason Reason if rotation was skipped (e.g., rotation disabled or no old sessions)
 * @param error Error message if operation failed
 */
data class RotationResult(
    val deletedSessionCount: Int,
    val estimatedDeletedLogCount: Int,
    val durationMs: Long,
    val skippedReason: String? = null,
    val error: String? = null
)
