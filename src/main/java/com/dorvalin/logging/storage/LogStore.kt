/*
 * Implements LogRepository by delegating each call to a Room DAO, scoping session queries and bulk
 * deletes to the injected applicationIdentifier so callers never pass it.
 */
package com.dorvalin.logging.storage

import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession

import javax.inject.Inject

import timber.log.Timber

class LogStore @Inject constructor(private val sdkDatabase: SDKDatabase, private val applicationIdentifier:String):LogRepository {

    override suspend fun addLogEntry(entry: LogEntry) {
        sdkDatabase.logEntryDao().insertEntry(entry)
    }

    override suspend fun insertSession(session: LogSession) {
        Timber.d("Inserting session $session")
        sdkDatabase.logSessionDao().insertSession(session)
    }

    /**
     * Fetches the log entries of the one session whose id is given.
     */
    override suspend fun getEntriesForSession(sessionId: String): List<LogEntry> {
        return sdkDatabase.logEntryDao().getEntriesBySessionId(sessionId)
    }

    /**
     * offset counts rows; LogSessionDaoImpl returns at most 100 per call, so offset 0 then 100
     * walks consecutive batches.
     */
    override suspend fun getSessionBatch(offset: Int): List<LogSession> {
       return sdkDatabase.logSessionDao().getPendingSessions(applicationIdentifier,offset)
    }

    override suspend fun deleteLogEntries(logEntries: List<LogEntry>) {
        sdkDatabase.logEntryDao().deleteEntries(logEntries)
    }

    override suspend fun clearPendingSessions() {
        sdkDatabase.logSessionDao().deletePendingSessions(applicationIdentifier)
    }

    /**
     * Goes to the session DAO, deleting this application's session rows, not entries.
     */
    override suspend fun clearAllLogEntries() {
        return sdkDatabase.logSessionDao().deleteSessionsForApplication(applicationIdentifier)
    }


    override suspend fun deleteSessions(sessions: List<LogSession>) {
        sdkDatabase.logSessionDao().deleteSessions(sessions)
    }

    override suspend fun removeSession(session: LogSession) {
        return sdkDatabase.logSessionDao().deleteSession(session)
    }

    /**
     * Writes the session back by sessionId; true only when exactly one row changed, false when
     * none matched.
     */
    override suspend fun updateSession(session: LogSession): Boolean {
        Timber.d("Updating session $session")
        return sdkDatabase.logSessionDao().updateSession(session) == 1
    }

    override suspend fun getSessionsOlderThan(timeStamp: Long): List<LogSession> {
        return sdkDatabase.logSessionDao().getSessionsBefore(applicationIdentifier,timeStamp)
    }
}
