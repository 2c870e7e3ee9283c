package com.dorvalin.logging

import androidx.annotation.WorkerThread
import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession

/**
 * Interface for uploading logs to a backend.
 */
interface LogUploader {

    /**
     * Uploads the logs to a desired backend.
     * @param[logs] the logs to upload
     * @return whether the upload was successful
     */
    @WorkerThread
    suspend fun uploadLogs(logs: List<LogEntry>): Boolean

    /**
     * Uploads the sessions to a desired backend.
     * @param[sessions] the sessions to upload
     * @return whether the upload was successful
     */
    @WorkerThread
    suspend fun uploadSessions(sessions: List<LogSession>): Boolean
}
