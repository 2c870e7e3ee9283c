/*
 * The storage contract that the logger, the upload worker and the rotator call: suspend functions
 * on typed lists, implemented by LogStore for one application identifier.
 */
package com.dorvalin.logging.storage

import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession

interface LogRepository {
    suspend fun addLogEntry(entry: LogEntry)

    suspend fun insertSession(session: LogSession)

    suspend fun getEntriesForSession(sessionId: String): List<LogEntry>

    suspend fun getSessionBatch(offset: Int): List<LogSession>

    suspend fun deleteLogEntries(logEntries: List<LogEntry>)

    suspend fun clearPendingSessions()

    suspend fun clearAllLogEntries()

    suspend fun deleteSessions(sessions: List<LogSession>)

    suspend fun removeSession(session: LogSession)

    suspend fun updateSession(session: LogSession): Boolean

    suspend fun getSessionsOlderThan(timeStamp: Long): List<LogSession>
}
