/*
 * Samples log entries per session and keeps one sampler per application identifier. The caller
 * applies a JSON rule map keyed by rule id, registers `SamplingRuleEvaluator`s, and then calls
 * `startSampling`. That call builds a `LogSession` and ANDs every evaluator's verdict into one
 * session-wide flag. `sample` then checks each entry against that flag and the "log" rules. All
 * database work is launched on one single-threaded scope and goes through `LogRepository`, and
 * `scheduleUpload` registers a periodic WorkManager job that runs the upload worker for this
 * identifier.
 */
package com.dorvalin.logging.sampling

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dorvalin.dagger.workmanager.factory.FreshworksWorkerFactory
import com.dorvalin.logging.DelegatingCoroutineWorker
import com.dorvalin.logging.LogUploadWorker
import com.dorvalin.logging.LogUploader
import com.dorvalin.logging.di.LoggingComponent
import com.dorvalin.logging.di.LoggingComponentImpl
import com.dorvalin.logging.di.WorkerSubcomponentBuilder
import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession
import com.dorvalin.logging.storage.LogRepository
import com.dorvalin.logging.storage.LogStore
import com.dorvalin.logging.util.GsonHolder
import com.google.gson.reflect.TypeToken
import dagger.internal.Preconditions
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.inject.Inject
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * A thread-safe, per-session log sampler with multi-instance support.
 *
 * Use [getNewInstance] (creates only if needed) or [forceNewInstance] (always fresh).
 * Call [removeInstance] to release an instance.
 */
@SuppressLint("LogNotTimber")
class Logger {

    /**
     * A fair read/write lock, so waiting threads get it in arrival order. The rule map,
     * evaluators, session and flags change only under the write lock. `sample` takes only read
     * locks, so many log calls can run at once.
     */
    private val stateLock = ReentrantReadWriteLock(true)

    /**
     * Maps a rule id (for example "session" or "log") to its rules. It is replaced as a whole by
     * `applyRule` and `applyDefaultRule`.
     */
    private var ruleMap: Map<String, List<Rule>> = LinkedHashMap()

    /**
     * A single worker thread, so every launched repository call runs one at a time, in the order
     * it was launched.
     */
    private val samplingIODispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * A `SupervisorJob`, so a failed write is logged and does not cancel the writes after it.
     * `flushPendingLogs` relies on that `Job` to find and join the outstanding writes.
     */
    val samplingIOScope = CoroutineScope(samplingIODispatcher + SupervisorJob() +
            CoroutineExceptionHandler { _, e -> Log.e(TAG, "Log storage call failed: ${e.message}", e) })

    /**
     * Each `ruleId` appears here at most once. `addEvaluatorInternal` enforces this by comparing
     * `ruleId`, not by the set's own equality.
     */
    private val criteriaEvaluators = HashSet<SamplingRuleEvaluator>()

    /**
     * Assigned only in `startSampling`. Methods that read it first check `hasSamplerStarted`,
     * which is set after this assignment.
     */
    private lateinit var logSession: LogSession

    /**
     * Has three states: null means nothing has been evaluated yet, and true or false is the AND of
     * every evaluator verdict so far. Once it is false, later ANDs keep it false until the next
     * `startSampling` starts over from null.
     */
    @Volatile
    private var isCurrentlySampling: Boolean? = null

    /**
     * Becomes true at the end of a successful `startSampling`, and is false again only while a
     * later `startSampling` sets up its new session under the write lock. It is volatile because
     * `sample` reads it under the read lock while writers change it.
     */
    @Volatile
    private var hasSamplerStarted: Boolean = false
        private set

    /**
     * Keeps the component built in `createAndRegister` alive for the lifetime of this instance.
     */
    private lateinit var loggerComponent: LoggingComponent

    @Inject
    lateinit var logRepository: LogRepository

    @Inject
    lateinit var logUploadWorkerFactory: FreshworksWorkerFactory

    @Inject
    lateinit var applicationIdentifier: String

    /**
     * Treats null as true, so the first evaluator alone decides the flag. Example: null then false
     * gives false; true then true gives true.
     */
    private fun evaluateNewEvaluator(evaluator: SamplingRuleEvaluator) {
        val rules = ruleMap[evaluator.ruleId] ?: emptyList()
        isCurrentlySampling = (isCurrentlySampling ?: true) && evaluator.shouldSample(rules)
    }

    /**
     * Launched on the IO scope, so it does not block the caller. It runs before any later insert
     * that is queued on the same thread.
     */
    private fun clearPendingSessions() {
        samplingIOScope.launch {
            logRepository.clearPendingSessions()
        }
    }

    /**
     * An entry passes only if the session is sampled and the entry accepts the rules for its own
     * `ruleId`. Before any evaluation, null counts as false, so nothing passes.
     */
    private fun evaluateLog(logEntry: LogEntry): Boolean {
        val rules = ruleMap[logEntry.ruleId] ?: emptyList()
        return (isCurrentlySampling ?: false) && logEntry.shouldSample(rules)
    }

    /**
     * Calls `shouldSample` again on every registered evaluator and folds the results into the flag
     * with AND, treating null as true. Example: with evaluators for "user" (true) and "session"
     * (false), the result is false. With no evaluators, a null flag stays null and the method
     * returns false.
     */
    private fun evaluateAll(): Boolean {
        criteriaEvaluators.forEach { evaluator ->
            val rules = ruleMap[evaluator.ruleId] ?: emptyList()
            isCurrentlySampling = (isCurrentlySampling ?: true) && evaluator.shouldSample(rules)
        }
        return isCurrentlySampling ?: false
    }

    /**
     * Needs a rule map before an evaluator can register, so it throws if none has been applied
     * yet. A missing rule for this id only logs a warning: the evaluator is still added and is
     * passed an empty rule list.
     */
    private fun addEvaluatorInternal(samplingRuleEvaluator: SamplingRuleEvaluator) {
        if (ruleMap.isEmpty()) {
            throw IllegalStateException(
                "No rules found. Please apply a rule set before adding an evaluator"
            )
        }

        // The evaluator is still registered. It receives `emptyList()` whenever it is evaluated.
        if (ruleMap[samplingRuleEvaluator.ruleId] == null) {
            Log.w(
                TAG, "No rule found for evaluator {${samplingRuleEvaluator.ruleId}}. " +
                        "No logs will be sampled"
            )
        }
        // A second evaluator with the same `ruleId` is dropped. The first one registered stays in
        // effect.
        if (criteriaEvaluators.any { it.ruleId == samplingRuleEvaluator.ruleId }) {
            Log.w(
                TAG,
                "Evaluator for ruleId {${samplingRuleEvaluator.ruleId}} already added. " +
                        "Ignoring duplicate"
            )
            return
        }

        // Registering before `startSampling` only stores the evaluator. `startSampling` later
        // includes it in `evaluateAll`.
        criteriaEvaluators.add(samplingRuleEvaluator)

        // After the session has started, a late evaluator can still turn sampling off. It cannot
        // turn a false verdict back to true, because the new result is ANDed into the existing
        // flag.
        if (hasSamplerStarted) {
            evaluateNewEvaluator(samplingRuleEvaluator)

            // `evaluateNewEvaluator` always assigns a Boolean here, so only the true and false
            // branches apply.
            when (isCurrentlySampling) {
                false -> {
                    // The copy takes a snapshot of the metadata, so the background coroutine does
                    // not see later changes made by `updateSession`.
                    val sessionCopy = logSession.copy(metadata = logSession.metadata.toMap())
                    samplingIOScope.launch {
                        logRepository.removeSession(sessionCopy)
                    }
                }

                true -> {
                    // A late evaluator that keeps the session sampled fills in a missing verdict.
                    // The pending flag is cleared in memory first, then the snapshot carrying it
                    // is handed to the repository.
                    logSession.pendingEvaluation = false
                    val sessionCopy = logSession.copy(metadata = logSession.metadata.toMap())
                    samplingIOScope.launch {
                        Timber.d("Pending evaluation flag cleared for session ${sessionCopy.sessionId}")
                        val updated = logRepository.updateSession(sessionCopy)
                        Timber.d("Session updated: $updated")
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Adds a [SamplingRuleEvaluator] to be evaluated during the active session.
     * If [startSampling] has not yet been called, the evaluator is held until it is.
     */
    fun addEvaluator(samplingRuleEvaluator: SamplingRuleEvaluator) =
        stateLock.write { addEvaluatorInternal(samplingRuleEvaluator) }

    /** Clears all logs from the database. */
    fun clearAll() {
        // Not guarded by `stateLock`. It only queues the delete behind any writes already on the
        // IO thread.
        samplingIOScope.launch {
            logRepository.clearAllLogEntries()
        }
    }

    /**
     * Parses and applies a JSON sampling rule string to the [Logger].
     * Returns `true` if sampling is active for the current session.
     */
    fun applyRule(jsonRule: String): Boolean {
        return stateLock.write {
            // An anonymous `TypeToken` subclass keeps the generic `Map<String, List<Rule>>` type,
            // so Gson can build `Rule` lists instead of raw maps.
            val typeToken = object : TypeToken<Map<String, List<Rule>>>() {}
            try {
                ruleMap = GsonHolder.gson.fromJson(jsonRule, typeToken.type)
            } catch (e: Exception) {
                // Any parse exception replaces the whole rule map with `DEFAULT_SAMPLING_RULE`.
                // The old map is not kept.
                Log.e(TAG, "Unable to parse rule: ${e.message}. Applying default")
                applyDefaultRule()
            }

            // Re-runs every registered evaluator against the new rules, and its result is
            // returned. Because of the AND, a session that was already false stays false.
            evaluateAll()
        }
    }

    /** Applies the built-in fallback sampling rule. */
    fun applyDefaultRule() {
        // Parses the built-in constant with the same `TypeToken` approach as `applyRule`.
        val typeToken = object : TypeToken<Map<String, List<Rule>>>() {}
        ruleMap = GsonHolder.gson.fromJson(DEFAULT_SAMPLING_RULE, typeToken.type)
    }

    /**
     * Starts a new sampling session scoped by [sessionMeta].
     *
     * [sessionMeta] values are arbitrary string key-value pairs attached to the session.
     * Pass an empty map if no metadata is needed.
     *
     * [sample] calls are no-ops until this has been called.
     */
    fun startSampling(sessionMeta: Map<String, String>) {
        stateLock.write {
            // Without rules, the method returns before any session exists. `hasSamplerStarted`
            // stays false, so `sample` keeps refusing entries.
            if (ruleMap.isEmpty()) {
                Log.e(TAG, "No rules found. Please apply a rule set before starting sampling")
                return@write
            }

            // Both the "session" and "log" keys must be present. The session verdict comes from
            // `logSession`, and `evaluateLog` reads the log rules.
            val sessionRules = ruleMap.filter { it.key == "session" }
            val logRules = ruleMap.filter { it.key == "log" }
            if (sessionRules.isEmpty() || logRules.isEmpty()) {
                Log.e(
                    TAG,
                    "Session and log rules are mandatory. Please apply a rule set before starting sampling"
                )
                return@write
            }

            // A new session replaces the previous one as the "session" evaluator, and its verdict
            // is worked out afresh.
            criteriaEvaluators.removeAll { it is LogSession }
            isCurrentlySampling = null
            hasSamplerStarted = false

            // Any key other than "session" or "log" is expected to have a matching evaluator
            // registered by the caller.
            val nonSessionOrLogRules = ruleMap.filter { it.key != "session" && it.key != "log" }

            val pendingEvaluation: Boolean

            // Marks the session pending when a rule id has no evaluator, and names those ids.
            // Example: with keys session, log, user and sdkMeta, and one evaluator for "user", the
            // session is marked pending and "sdkMeta" is reported missing.
            val missed = nonSessionOrLogRules.filter { entry ->
                criteriaEvaluators.any { it.ruleId == entry.key }.not()
            }
            if (missed.isNotEmpty()) {
                pendingEvaluation = true
                Log.w(
                    TAG,
                    "Evaluators for rules (${missed.map { it.key }}) not found. " +
                            "Pending samples will be cleared in the next session"
                )
            } else {
                pendingEvaluation = false
            }

            // Each call gets a new random session id. The metadata map is stored as passed in.
            logSession = LogSession(
                sessionId = UUID.randomUUID().toString(),
                applicationIdentifier = applicationIdentifier,
                sessionTimeStamp = System.currentTimeMillis(),
                metadata = sessionMeta,
                pendingEvaluation = pendingEvaluation
            )

            // The session itself is registered as an evaluator. Because `hasSamplerStarted` is
            // still false here, it is only stored and not evaluated yet.
            addEvaluatorInternal(logSession)

            // Evaluates the session evaluator together with any evaluators that were added before
            // this call.
            val sessionSampled = evaluateAll()
            // Set only after the evaluation above. Setting it earlier would send
            // `addEvaluatorInternal` into its late-evaluator branch while the session is still
            // being set up.
            hasSamplerStarted = true

            // The snapshot is taken under the write lock and then handed to the IO thread.
            val sessionCopy = logSession.copy(metadata = logSession.metadata.toMap())
            if (sessionSampled) {
                samplingIOScope.launch {
                    logRepository.insertSession(sessionCopy)
                    Log.d(
                        TAG,
                        "${sessionCopy.applicationIdentifier}: Log session is sampled for logging"
                    )
                }
            } else {
                Log.d(
                    TAG,
                    "${sessionCopy.applicationIdentifier}: Log session is not sampled for logging"
                )
            }
        }
    }

    /**
     * Merges [additionalMeta] into the active session's metadata map and persists it.
     *
     * Use this when session-scoped values become available only after [startSampling]
     * has been called.
     *
     * Duplicate keys are overwritten. Nothing is changed if the session is not being
     * sampled or the metadata map is empty.
     *
     * @param additionalMeta Key-value pairs to merge into the session metadata.
     * @return `true` if the database update was scheduled, `false` otherwise.
     * @throws IllegalStateException if sampling has not been started.
     */
    fun updateSession(additionalMeta: Map<String, String>): Boolean {
        return stateLock.write {
            check(hasSamplerStarted) {
                "Cannot update session: sampling has not been started. Call startSampling() first."
            }

            if (additionalMeta.isEmpty()) {
                Log.w(TAG, "updateSession called with empty metadata, ignoring")
                return@write false
            }

            if (isCurrentlySampling != true) {
                Log.d(TAG, "Session is not being sampled, skipping metadata update")
                return@write false
            }

            // Builds a new map instead of changing the old one in place, so snapshots already
            // handed to coroutines keep their contents. Keys in `additionalMeta` win: {a=1} merged
            // with {a=2, b=3} gives {a=2, b=3}.
            logSession.metadata = logSession.metadata.toMutableMap().apply {
                putAll(additionalMeta)
            }

            // The copy carries the merged metadata to the repository's `updateSession`. Its Boolean
            // result is only logged, and this method has already returned true.
            val sessionCopy = logSession.copy(metadata = logSession.metadata.toMap())
            samplingIOScope.launch {
                val updated = logRepository.updateSession(sessionCopy)
                if (updated) {
                    Log.d(TAG, "Session ${sessionCopy.sessionId} metadata updated successfully")
                } else {
                    Log.e(TAG, "Failed to update session ${sessionCopy.sessionId} metadata")
                }
            }
            return@write true
        }
    }

    /**
     * Builds and samples a [LogEntry] using the active session.
     *
     * No-op if [startSampling] has not yet been called.
     *
     * @return `true` if the log was queued for writing, `false` if sampled out or sampler not ready.
     */
    fun sample(logBuilder: LogEntry.() -> Unit): Boolean {
        // The first read gets the session id, then releases the lock so the caller's builder runs
        // without holding it. `return false` leaves `sample` directly, and `read` still releases
        // the lock.
        val sessionId: String = stateLock.read {
            if (!hasSamplerStarted) {
                Log.w(TAG, "Log sampler not yet started. Skipping log entry")
                return false
            }
            logSession.sessionId
        }

        // The session id is fixed here. The builder block can set or overwrite the other fields
        // before the entry is evaluated.
        val logEntry = LogEntry(0, System.currentTimeMillis(), sessionId, "", "").apply(logBuilder)

        // The second read checks the started flag again and evaluates the entry against the rules
        // that are current at this moment.
        return stateLock.read {
            if (!hasSamplerStarted) {
                Log.w(TAG, "Log sampler not yet started. Skipping log entry")
                false
            } else if (evaluateLog(logEntry)) {
                // The method returns true once the write is queued, not when it completes. Use
                // `flushPendingLogs` to wait for completion.
                samplingIOScope.launch {
                    logRepository.addLogEntry(logEntry)
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Suspends until all queued database writes complete or [timeoutMillis] elapses.
     *
     * @return `true` if flushed cleanly, `false` on timeout.
     */
    suspend fun flushPendingLogs(timeoutMillis: Long = 2000L): Boolean {
        // Falls back to returning true when the context has no `Job`, since then there is nothing
        // to join.
        val job = samplingIOScope.coroutineContext[Job] ?: return true
        return withTimeoutOrNull(timeoutMillis) {
            // Joins only the child coroutines that exist when `children` is read. Writes launched
            // afterwards are not awaited. If the timeout expires, `withTimeoutOrNull` yields null,
            // which becomes false.
            job.children.forEach { it.join() }
            true
        } ?: false
    }

    /**
     * Blocking variant of [flushPendingLogs].
     *
     * @return `true` if flushed cleanly, `false` on timeout.
     */
    fun flushBlocking(timeoutMillis: Long = 2000L): Boolean {
        // Blocks the calling thread. If it is called on the sampling IO thread, the children it
        // waits for can never run, because that single thread is busy waiting.
        return runBlocking { flushPendingLogs(timeoutMillis) }
    }

    /**
     * Enqueues a daily periodic WorkManager task for this instance
     * with network-connected constraints.
     */
    fun scheduleUpload(context: Context) {
        // Passes exactly the same values as the full overload's defaults: connected network, every
        // 1 day, and replacement with UPDATE.
        scheduleUpload(
            context,
            constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
            repeatInterval = 1,
            repeatIntervalUnit = TimeUnit.DAYS,
            existingWorkPolicy = ExistingPeriodicWorkPolicy.UPDATE
        )
    }

    /**
     * Enqueues a periodic WorkManager task for this instance.
     *
     * @param constraints Constraints for the work request.
     * @param repeatInterval Repeat interval value.
     * @param repeatIntervalUnit Repeat interval unit.
     * @param existingWorkPolicy WorkManager policy for replacing existing work.
     */
    fun scheduleUpload(
        context: Context,
        constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build(),
        repeatInterval: Long = 1,
        repeatIntervalUnit: TimeUnit = TimeUnit.DAYS,
        existingWorkPolicy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.UPDATE
    ) {
        Timber.i("Scheduling log upload worker for application: $applicationIdentifier")

        // This string must match the key that `createAndRegister` stores in
        // `DelegatingCoroutineWorker.factories`. It is also used as the request's input data and
        // tag.
        val workerId = "$applicationIdentifier:com.dorvalin.logging.LogUploadWorker"
        val workRequest = PeriodicWorkRequest.Builder(
            DelegatingCoroutineWorker::class.java,
            repeatInterval,
            repeatIntervalUnit
        )
            .setConstraints(constraints)
            .setInputData(
                Data.Builder()
                    .putString("WORKER_ID", workerId)
                    .putString("WORKER_CLASS_NAME", LogUploadWorker::class.qualifiedName)
                    .build()
            )
            .addTag(workerId)
            .build()

        // The unique work name includes the identifier, so each application identifier has its own
        // periodic job. Enqueuing again for the same identifier applies `existingWorkPolicy` to
        // that job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "$applicationIdentifier:com.dorvalin.sdk.freshdesk.logging.DelegatingWorker",
            existingWorkPolicy,
            workRequest
        )
    }

    companion object {
        const val TAG = "Logger"

        /**
         * Newlines and surrounding whitespace are removed before parsing. The map has both
         * mandatory keys, "session" and "log", plus additional rule ids.
         */
        private val DEFAULT_SAMPLING_RULE = """
            {
              "sdkMeta": [
                {
                  "samplingRate": 1.0
                }
              ],
              "sdkConfig": [
                {
                  "samplingRate": 1.0
                }
              ],
              "user": [
                {
                  "samplingRate": 1.0
                }
              ],
              "session": [
                {
                  "samplingRate": 0.5
                }
              ],
              "log": [
                {
                  "samplingRate": 0.0,
                  "samplingCriteria": {
                    "priority": "INFO"
                  }
                },
                {
                  "samplingRate": 1.0,
                  "samplingCriteria": {
                    "priority": "ERROR"
                  }
                },
                {
                  "samplingRate": 0.0,
                  "samplingCriteria": {
                    "priority": "WARN"
                  }
                },
                {
                  "samplingRate": 0.0,
                  "samplingCriteria": {
                    "priority": "DEBUG"
                  }
                }
              ]
            }
        """.trimIndent().replace("\n", "").trim()

        private val instances = ConcurrentHashMap<String, Logger>()

        /**
         * Returns the existing [Logger] for [applicationIdentifier], or creates one if needed.
         *
         * Use this for single-client-per-application scenarios.
         *
         * @param applicationContext Application [Context].
         * @param applicationIdentifier Stable app identifier. Must be non-blank.
         * @param logUploader [LogUploader] implementation to upload logs to backend.
         * @throws IllegalArgumentException if [applicationIdentifier] is blank.
         */
        @Synchronized
        fun getNewInstance(
            applicationContext: Context,
            applicationIdentifier: String,
            logUploader: LogUploader
        ): Logger {
            // A blank identifier throws `IllegalArgumentException` before the map is read.
            require(applicationIdentifier.isNotBlank()) {
                "applicationIdentifier must not be blank"
            }

            // The check and the insert both happen inside one synchronized call, so two threads
            // with the same identifier get the same instance. The existing instance is returned
            // without using the context or uploader passed in.
            val existing = instances[applicationIdentifier]
            if (existing != null) {
                Log.w(
                    TAG,
                    "Logger for '$applicationIdentifier' already exists. " +
                            "Returning existing instance. " +
                            "If you intended to create a fresh instance call forceNewInstance()."
                )
                return existing
            }

            return createAndRegister(applicationContext, applicationIdentifier, logUploader)
        }

        /**
         * Always creates a new [Logger], replacing any existing instance for [applicationIdentifier].
         *
         * Use this for multi-client-per-application scenarios.
         *
         * @param applicationContext Application [Context].
         * @param applicationIdentifier Stable app identifier. Must be non-blank.
         * @param logUploader [LogUploader] implementation to upload logs to backend.
         * @throws IllegalArgumentException if [applicationIdentifier] is blank.
         */
        @Synchronized
        fun forceNewInstance(
            applicationContext: Context,
            applicationIdentifier: String,
            logUploader: LogUploader
        ): Logger {
            require(applicationIdentifier.isNotBlank()) {
                "applicationIdentifier must not be blank"
            }
            return createAndRegister(applicationContext, applicationIdentifier, logUploader)
        }

        private fun createAndRegister(
            applicationContext: Context,
            applicationIdentifier: String,
            logUploader: LogUploader
        ): Logger {
            // Builds the dependency graph by hand instead of through an injector, then assigns
            // each `@Inject` field itself.
            val logger = Logger()
            val context = Preconditions.checkNotNull(applicationContext)
            val identifier = Preconditions.checkNotNull(applicationIdentifier)
            val uploader = Preconditions.checkNotNull(logUploader)
            // Each argument is checked for null once more before the component is built.
            Preconditions.checkBuilderRequirement(context, Context::class.java)
            Preconditions.checkBuilderRequirement(identifier, String::class.java)
            Preconditions.checkBuilderRequirement(uploader, LogUploader::class.java)
            val loggerComponent = LoggingComponentImpl(context, identifier, uploader)
            logger.loggerComponent = loggerComponent
            // Injects the logger's dependencies from the component
            logger.logRepository = LogStore(
                loggerComponent.sdkDatabaseProvider.get(),
                loggerComponent.applicationIdentifier
            )
            // The factory wraps a worker subcomponent built from this logger's component, so
            // upload workers receive this identifier's dependencies.
            logger.logUploadWorkerFactory =
                FreshworksWorkerFactory(WorkerSubcomponentBuilder(loggerComponent))
            logger.applicationIdentifier = loggerComponent.applicationIdentifier
            // A later registration for the same identifier replaces the factory stored here, as
            // `forceNewInstance` does.
            DelegatingCoroutineWorker.factories["$applicationIdentifier:com.dorvalin.logging.LogUploadWorker"] =
                logger.logUploadWorkerFactory

            // Queues a wipe of stored sessions on the new instance's IO thread. Nothing can be
            // queued ahead of it, because no other call has used this scope yet.
            logger.clearPendingSessions()
            // Overwrites any previous entry. The replaced `Logger` is only dropped from the map.
            instances[applicationIdentifier] = logger
            return logger
        }

        /**
         * Returns the [Logger] for [applicationIdentifier] if one exists, or `null`.
         */
        fun getInstance(applicationIdentifier: String): Logger? {
            // Does not lock the companion. `ConcurrentHashMap` still returns either the old entry
            // or the new one.
            return instances[applicationIdentifier]
        }

        /**
         * Removes the [Logger] for [applicationIdentifier] from the internal instance map.
         *
         * Does not cancel the corresponding WorkManager job. Call
         * [androidx.work.WorkManager.cancelUniqueWork] separately if needed.
         */
        @Synchronized
        fun removeInstance(applicationIdentifier: String) {
            // The factory in `DelegatingCoroutineWorker.factories` stays. The removed instance's IO
            // thread ends once the writes already queued on it have run.
            instances.remove(applicationIdentifier)?.samplingIODispatcher?.close()
        }
    }
}
