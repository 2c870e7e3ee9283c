/*
 * A host app's part, from end to end, with Robolectric as the host: its own LogUploader and
 * evaluator, WorkManager started as an app's manifest would, and the library's calls. WorkManager's
 * TestDriver stands in for the device's scheduler. Run it with: mvn -B -Pexample test
 */
package com.dorvalin.logging.example

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorvalin.logging.LogUploader
import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession
import com.dorvalin.logging.sampling.Logger
import com.dorvalin.logging.sampling.SamplingRuleEvaluator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    /** Sends nowhere: prints what it is handed and answers that it was sent. */
    private val uploader = object : LogUploader {
        override suspend fun uploadLogs(logs: List<LogEntry>): Boolean {
            logs.forEach { println("uploaded entry: $it") }
            return true
        }

        override suspend fun uploadSessions(sessions: List<LogSession>): Boolean {
            sessions.forEach { println("uploaded session: $it") }
            return true
        }
    }

    /** The app's own rule id "plan": a rule applies when its criteria name this user's plan. */
    private class PlanEvaluator(private val plan: String) : SamplingRuleEvaluator {
        override val ruleId = "plan"
        override val uniqueId: String? = null
        override fun applySamplingCriteria(criteria: Map<String, String>) = criteria["plan"] == plan
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )

        val logger = Logger.getNewInstance(context, "example.app", uploader)
        logger.applyRule(
            """{"session": [{"samplingRate": 1.0}],
                "plan": [{"samplingRate": 1.0, "samplingCriteria": {"plan": "pro"}}],
                "log": [{"samplingRate": 1.0, "samplingCriteria": {"priority": "ERROR"}},
                        {"samplingRate": 1.0, "samplingCriteria": {"priority": "WARN"}},
                        {"samplingRate": 0.0, "samplingCriteria": {"priority": "DEBUG"}}]}"""
        )
        logger.addEvaluator(PlanEvaluator("pro"))
        logger.startSampling(mapOf("user" to "u-42"))
        for (level in listOf("DEBUG", "WARN", "ERROR")) {
            logger.sample { this.level = level; payload = "$level at checkout" }
        }
        logger.updateSession(mapOf("screen" to "checkout"))
        logger.flushBlocking()
        logger.scheduleUpload(context)

        // The device's scheduler would start the work once the network is up and the period is over.
        val workManager = WorkManager.getInstance(context)
        val work = workManager.getWorkInfosByTag("example.app:com.dorvalin.logging.LogUploadWorker").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        while (workManager.getWorkInfoById(work.id).get()!!.let {
                it.state != WorkInfo.State.ENQUEUED || it.nextScheduleTimeMillis == work.nextScheduleTimeMillis
            }) {
            Thread.sleep(20)
        }
        println("upload ran; next one at ${workManager.getWorkInfoById(work.id).get()!!.nextScheduleTimeMillis}")
    }
}
