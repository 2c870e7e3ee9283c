/*
 * A WorkManager coroutine worker that first asks the injected SessionRotator to rotate stored
 * logs, then sends pending log sessions from LogRepository through LogUploader. Upload runs in session
 * batches: each session's log entries are uploaded and deleted page by page, then the sessions
 * that had logs are uploaded as a group, and the processed sessions with no entries left are
 * deleted before the next batch is fetched. Both loops recurse with a countdown, which caps one
 * run at five session batches and five log pages per session. Any failed upload ends the run
 * with failure, but rotation errors never do.
 */
package com.dorvalin.logging

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.WorkerParameters
import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession
import com.dorvalin.logging.rotation.SessionRotator
import com.dorvalin.logging.storage.LogRepository
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import timber.log.Timber

/**
 * Rotates stored logs and uploads any unsent logs to the backend.
 */
class LogUploadWorker @Inject constructor(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(
    context, workerParams
) {

    companion object {
        /**
         * Requires a connected network; nothing inside the worker references it, so the code that
         * enqueues the work must pass these constraints.
         */
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }

    @Module
    @InstallIn(SingletonComponent::class)
    abstract class LogUploadWorkerModule

    /**
     * Field-injected lateinit properties must be set before doWork runs, or reading them throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var logRepository: LogRepository

    @Inject
    lateinit var logUploader: LogUploader

    @Inject
    lateinit var rotationManager: SessionRotator

    /**
     * Only the upload outcome decides the result, and rotation's outcome is ignored; anything not
     * equal to Result.success() becomes failure, never a retry.
     */
    override suspend fun doWork(): Result {
        // Step 1: Rotate logs (delete old data)
        rotateLogs()

        // Step 2: Upload remaining logs
        return if (uploadPendingBatches(5) == Result.success()) {
            Result.success()
        } else {
            Result.failure()
        }
    }

    /**
     * Rotates the stored logs and logs the outcome.
     * Failures are logged and do not stop the upload.
     */
    private suspend fun rotateLogs() {
        try {
            val result = rotationManager.rotateLogs()

            // A successful rotation that deleted nothing logs nothing, and skippedReason is read
            // only when the first branch does not apply.
            if (result.error == null && result.deletedSessionCount > 0) {
                Timber.i(
                    "Log rotation: deleted ${result.deletedSessionCount} sessions " +
                            "(~${result.estimatedDeletedLogCount} logs) in ${result.durationMs}ms"
                )
            } else if (result.skippedReason != null) {
                Timber.d("Log rotation: ${result.skippedReason}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Catching Exception keeps a rotation crash from blocking the upload step.
            Timber.e(e, "Log rotation failed, continuing with upload: ${e.message}")
        }
    }

    /**
     * Uploads the logs of the current session batch, then the sessions whose logs were uploaded,
     * and continues with the next batch while more data exists, up to [retriesLeft] batches.
     */
    private suspend fun uploadPendingBatches(retriesLeft: Int): Result {
        // Countdown guard: starting from 5, a sixth batch is never fetched, and the run reports
        // success even if data remains.
        if (retriesLeft <= 0) return Result.success()

        val sessionBatch = logRepository.getSessionBatch(0)
        Timber.d("UploadWorker: Current session batch size: ${sessionBatch.size} ")

        if (sessionBatch.isEmpty()) {
            return Result.success()
        }

        val resultList = mutableListOf<Pair<LogSession, Boolean>>()
        for (session in sessionBatch) {
            // Each session gets a fresh budget of five log pages, and a single failure aborts the
            // whole batch before any session is uploaded or deleted.
            val result = uploadSessionLogs(session, retriesCount = 5, checkNextSessionEvents = false)
            if (result == false) {
                return Result.failure()
            } else {
                // Here result is true or null; null, a session with no logs on the first read,
                // becomes false, so that session is deleted but left out of uploadSessions.
                resultList.add(Pair(session, result == true))
            }
        }

        // Evaluated before any deletion; a non-empty result from getSessionBatch(100) means
        // another round is attempted.
        val moreEventsExist = logRepository.getSessionBatch(100).isNotEmpty()
        val uploadSuccessSessionList = resultList.filter { it.second }.map { it.first }
        val processedSessions = resultList.map { it.first }
        // Without further batches, the last session of the current batch is kept
        val sessionsToDelete = if (moreEventsExist) {
            processedSessions
        } else {
            // Example: a batch of A, B and C with no further batch deletes only A and B, so C
            // stays stored.
            processedSessions.filter { it != sessionBatch.last() }
        }
        if (uploadSuccessSessionList.isNotEmpty()) {
            // Sessions are uploaded only after all their log pages succeeded and before anything
            // is deleted, so a failure here leaves the batch stored for a later run.
            val didUpload = logUploader.uploadSessions(sessions = uploadSuccessSessionList)
            if (!didUpload) {
                return Result.failure()
            }
        }

        return processSessionBatch(sessions = sessionsToDelete, moreEventsExist = moreEventsExist, retriesLeft = retriesLeft)
    }

    private suspend fun processSessionBatch(sessions: List<LogSession>, moreEventsExist: Boolean, retriesLeft: Int): Result {
        if (sessions.isNotEmpty()) {
            // Skipped when the list is empty, for example a single-session batch with no further
            // batches. A session with entries left after its page budget stays for the next round.
            logRepository.deleteSessions(sessions.filter { logRepository.getEntriesForSession(it.sessionId).isEmpty() })
        }
            return if (!moreEventsExist) {
                Result.success()
            } else {
                // Recurses with one fewer batch left, and the final result passes back up
                // unchanged.
                uploadPendingBatches(retriesLeft - 1)
            }
    }

    /**
     * Uploads logs for a session, will recursively upload all events in
     * the session until no more data exists. At most [retriesCount] batches are uploaded.
     * @param currentSession - session to upload
     * @param retriesCount - The remaining number of log batches to upload for the current session.
     * @param checkNextSessionEvents - flag to check if there are more events related to the same session in other batches.
     * @return true if the session logs were successfully uploaded, null if there was no more events left to upload for the given session,
     * false if the session logs could not be uploaded.
     */
    private suspend fun uploadSessionLogs(
        currentSession: LogSession,
        retriesCount: Int,
        checkNextSessionEvents: Boolean
    ): Boolean? {
        if (retriesCount <= 0) {
            // A first call, with the flag false, returns null because nothing was uploaded; once
            // at least one page was sent, running out of budget returns true even if entries
            // remain.
            return if (checkNextSessionEvents) true else null
        }

        val logs: List<LogEntry> = logRepository.getEntriesForSession(currentSession.sessionId)
        if (logs.isEmpty()) {
            return if (checkNextSessionEvents) true else null
        }

        val didUpload = logUploader.uploadLogs(logs = logs)
        if (!didUpload) {
            return false
        }

        // The uploaded entries are removed before recursing, so the next read of this session is
        // meant to see only entries not yet sent.
        logRepository.deleteLogEntries(logEntries = logs)
        return uploadSessionLogs(
            currentSession = currentSession,
            retriesCount = retriesCount - 1,
            checkNextSessionEvents = true
        )
    }
}
