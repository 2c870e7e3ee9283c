/*
 * Checks the scheduled upload and the session rotation, with a recording uploader in place of the
 * host's network code. Loggers from loggerWithSessions use LoggerTest's SAMPLED rules, so every
 * ERROR entry is kept. Uploads run in one of two ways: WorkManager's TestDriver fires the periodic
 * work that scheduleUpload enqueued, or the test builds DelegatingCoroutineWorker with the same
 * input and calls doWork. Rotation tests call SessionRotator.rotateLogs with chosen configs, and
 * stored rows are read back through the logger's LogRepository.
 */
package com.dorvalin.logging

import android.content.Context
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.dorvalin.logging.di.LoggingComponentImpl
import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession
import com.dorvalin.logging.rotation.LogRotationConfig
import com.dorvalin.logging.rotation.SessionRotator
import com.dorvalin.logging.sampling.Logger
import com.dorvalin.logging.sampling.LoggerTest.Companion.SAMPLED
import com.dorvalin.logging.storage.LogRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 9 to 11: the scheduled upload through WorkManager, the upload worker and the rotation. */
@RunWith(RobolectricTestRunner::class)
class LogUploadWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The host's part: records what it is handed and answers as it is told. */
    private class Uploader(private val logsSent: Boolean = true, private val sessionsSent: Boolean = true) : LogUploader {
        // Batches accumulate across calls, so two runs in one test add up; the counts 501 and then
        // 502 below rely on this.
        val logs = mutableListOf<LogEntry>()
        val sessions = mutableListOf<LogSession>()
        // also records the batch before returning the set answer, so even a refused upload shows
        // what it was offered.
        override suspend fun uploadLogs(logs: List<LogEntry>) = logsSent.also { this.logs += logs }
        override suspend fun uploadSessions(sessions: List<LogSession>) = sessionsSent.also { this.sessions += sessions }
    }

    /**
     * Runs before each test so that scheduleUpload and WorkManager.getInstance find a test
     * WorkManager; SynchronousExecutor runs WorkManager's own tasks on the calling thread.
     */
    @Before
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    @After
    fun removeLogger() = Logger.removeInstance(APP)

    /** A logger with one sampled session a payload, each with one entry, oldest first. */
    private fun loggerWithSessions(uploader: Uploader, vararg payloads: String?): Logger {
        val logger = Logger.forceNewInstance(context, APP, uploader)
        logger.applyRule(SAMPLED)
        // Each startSampling opens a new session, and a null payload leaves that session with no
        // entry.
        for (payload in payloads) {
            logger.startSampling(emptyMap())
            if (payload != null) logger.sample { level = "ERROR"; this.payload = payload }
            // Two milliseconds between starts give each session a later timestamp than the one
            // before, so the order read back matches the order of the payloads.
            Thread.sleep(2)
        }
        assertTrue(logger.flushBlocking())
        return logger
    }

    private fun <T> stored(logger: Logger, read: suspend LogRepository.() -> T): T =
        runBlocking(Dispatchers.IO) { logger.logRepository.read() }

    private fun storedSessions(logger: Logger) = stored(logger) { getSessionsOlderThan(Long.MAX_VALUE) }

    /**
     * Payloads of all sessions in the order the sessions are read; the DAO caps each session's
     * read at 100 entries.
     */
    private fun storedPayloads(logger: Logger) =
        storedSessions(logger).flatMap { stored(logger) { getEntriesForSession(it.sessionId) } }.map { it.payload }

    /** Runs the delegating worker as WorkManager builds it, with the input that scheduleUpload gives. */
    private fun runUpload(className: String = LogUploadWorker::class.java.name): Result {
        // WORKER_ID names the logger APP and the upload worker. WORKER_CLASS_NAME is the class the
        // worker factory is asked for, and any name other than LogUploadWorker's makes the factory
        // return null.
        val worker = TestListenableWorkerBuilder.from(context, DelegatingCoroutineWorker::class.java)
            .setInputData(workDataOf("WORKER_ID" to "$APP:${LogUploadWorker::class.java.name}", "WORKER_CLASS_NAME" to className))
            .build()
        return runBlocking(Dispatchers.IO) { worker.doWork() }
    }

    /** Stores [count] sessions [daysOld] days old, oldest first, each with an entry whose payload is its id. */
    private fun storeOldSessions(logger: Logger, daysOld: Int, count: Int): List<String> {
        // For example, daysOld 10 puts the first session 864,000,000 ms (10 × DAY) before now.
        val start = System.currentTimeMillis() - daysOld * DAY
        val ids = (0 until count).map { "old-$it" }
        stored(logger) {
            ids.forEachIndexed { n, id ->
                insertSession(LogSession(id, APP, start + n, emptyMap()))
                addLogEntry(LogEntry(0, start + n, id, "ERROR", id))
            }
        }
        return ids
    }

    // Jobs 9 and 10
    @Test
    fun scheduledUploadHandsEntriesAndSessionsToTheUploaderAndDeletesWhatWasSent() {
        val uploader = Uploader()
        val logger = loggerWithSessions(uploader, "a", "b", "c")
        val sessions = storedSessions(logger)
        logger.scheduleUpload(context)

        val workManager = WorkManager.getInstance(context)
        val work = workManager.getWorkInfosForUniqueWork("$APP:com.dorvalin.sdk.freshdesk.logging.DelegatingWorker").get().single()
        assertTrue(DelegatingCoroutineWorker::class.java.name in work.tags)
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // TestDriver stands in for the scheduler: these two calls let the periodic work run now,
        // without waiting for the network or the period.
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)
        val deadline = System.currentTimeMillis() + 10_000
        // A finished periodic run leaves the work ENQUEUED again with a new next schedule time;
        // the loop waits for both and fails after 10 seconds.
        while (workManager.getWorkInfoById(work.id).get()!!.let { it.state != WorkInfo.State.ENQUEUED || it.nextScheduleTimeMillis == work.nextScheduleTimeMillis }) {
            assertTrue("the upload did not run", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }

        assertEquals(listOf("a", "b", "c"), uploader.logs.map { it.payload })
        assertEquals(sessions.map { it.sessionId }, uploader.sessions.map { it.sessionId })
        // The test expects the newest session to stay stored after being handed on, while no entry
        // of any session is left.
        assertEquals(listOf(sessions.last().sessionId), storedSessions(logger).map { it.sessionId })
        assertEquals(emptyList<String>(), storedPayloads(logger))
    }

    @Test
    fun aSessionWithMoreEntriesThanOneRunSendsIsKeptUntilAllAreSent() {
        val uploader = Uploader()
        val logger = loggerWithSessions(uploader, "a", "b")
        val first = storedSessions(logger).first().sessionId
        // The first session now has 501 entries: 'a' and a0 to a499.
        stored(logger) { repeat(500) { addLogEntry(LogEntry(0, 0, first, "ERROR", "a$it")) } }
        assertEquals(Result.success(), runUpload())
        // The first run hands on 501 of the 502 entries and leaves only 'a499'; the second run
        // sends it, bringing the total to 502.
        assertEquals(501, uploader.logs.size)
        assertEquals(listOf("a499"), storedPayloads(logger))
        assertEquals(Result.success(), runUpload())
        assertEquals(502, uploader.logs.size)
    }

    @Test
    fun aFailedLogUploadFailsTheWorkAndKeepsTheRows() {
        val uploader = Uploader(logsSent = false)
        val logger = loggerWithSessions(uploader, "a", "b")
        // A refused log upload fails the work, keeps every entry and never offers the sessions.
        assertEquals(Result.failure(), runUpload())
        assertEquals(listOf("a", "b"), storedPayloads(logger))
        assertEquals(emptyList<LogSession>(), uploader.sessions)
    }

    @Test
    fun aFailedSessionUploadFailsTheWorkAndKeepsTheSessions() {
        val logger = loggerWithSessions(Uploader(sessionsSent = false), "a", "b")
        assertEquals(Result.failure(), runUpload())
        assertEquals(2, storedSessions(logger).size)
    }

    @Test
    fun aSessionWithoutEntriesIsDeletedButNotHandedOn() {
        val uploader = Uploader()
        // The test expects the first session, which has no entry, to be deleted without being
        // offered, and the 'b' session to be both offered and still stored.
        val logger = loggerWithSessions(uploader, null, "b")
        val withEntry = storedSessions(logger).last()
        assertEquals(Result.success(), runUpload())
        assertEquals(listOf(withEntry.sessionId), uploader.sessions.map { it.sessionId })
        assertEquals(listOf(withEntry.sessionId), storedSessions(logger).map { it.sessionId })
    }

    @Test
    fun anUnknownWorkerClassFailsTheWork() {
        loggerWithSessions(Uploader(), "a")
        assertEquals(Result.failure(), runUpload("com.example.OtherWorker"))
    }

    @Test
    fun theUploadRotatesOldSessionsFirst() {
        val uploader = Uploader()
        val logger = loggerWithSessions(uploader, "fresh")
        // Six sessions ten days old under the default config (retention 7 days, keep 5): the
        // oldest, old-0, is rotated away before the upload, so old-1 to old-5 and then 'fresh' are
        // sent.
        val old = storeOldSessions(logger, daysOld = 10, count = 6)
        assertEquals(Result.success(), runUpload())
        assertEquals(old.drop(1) + "fresh", uploader.logs.map { it.payload })
    }

    // Job 11
    @Test
    fun rotationDeletesSessionsPastTheRetentionWindowKeepingTheConfiguredNumber() {
        val uploader = Uploader()
        val logger = loggerWithSessions(uploader, "recent")
        val old = storeOldSessions(logger, daysOld = 8, count = 7)
        val result = runBlocking(Dispatchers.IO) {
            // A second component for APP; its rotator works on the rows this logger wrote, as the
            // checks below show.
            LoggingComponentImpl(context, APP, uploader).sessionRotatorProvider.get().rotateLogs()
        }
        assertEquals(2, result.deletedSessionCount)
        // Seven sessions eight days old with five kept, so old-0 and old-1 are deleted; the
        // estimate is 200 for these two, though each held one entry.
        assertEquals(200, result.estimatedDeletedLogCount)
        val left = storedSessions(logger).map { it.sessionId }
        // dropLast(1) removes 'recent', the newest, leaving old-2 to old-6 in order.
        assertEquals(old.drop(2), left.dropLast(1))
        assertEquals(old.drop(2) + "recent", storedPayloads(logger))
    }

    @Test
    fun rotationSkipsWhenDisabledWithoutOldSessionsOrWhenAllArePreserved() {
        val logger = loggerWithSessions(Uploader(), "recent")
        fun rotate(config: LogRotationConfig) =
            runBlocking(Dispatchers.IO) { SessionRotator(logger.logRepository, config).rotateLogs() }

        assertEquals("No old sessions", rotate(LogRotationConfig()).skippedReason)
        storeOldSessions(logger, daysOld = 30, count = 5)
        // Five old sessions against the default keep of five, so all are preserved.
        assertEquals("All sessions preserved (threshold: 5)", rotate(LogRotationConfig()).skippedReason)
        // A disabled config wins even over a keep of zero, which would otherwise delete.
        assertEquals("Rotation disabled", rotate(LogRotationConfig(enabled = false, preserveRecentSessions = 0)).skippedReason)
        assertEquals(6, storedSessions(logger).size)
        // With nothing kept, all five old sessions are deleted.
        assertEquals(5, rotate(LogRotationConfig(preserveRecentSessions = 0)).deletedSessionCount)
    }

    @Test
    fun aRotationErrorIsReportedNotThrown() {
        val logger = loggerWithSessions(Uploader(), "a")
        // Passes every call on to the real repository except getSessionsOlderThan, which throws
        // IllegalStateException with this message through error().
        val failing = object : LogRepository by logger.logRepository {
            override suspend fun getSessionsOlderThan(timeStamp: Long): List<LogSession> = error("storage gone")
        }
        val result = runBlocking { SessionRotator(failing, LogRotationConfig()).rotateLogs() }
        // rotateLogs puts the exception's message in error and reports no deletions instead of
        // throwing.
        assertEquals("storage gone", result.error)
        assertEquals(0, result.deletedSessionCount)
    }

    companion object {
        const val APP = "host.app"
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
