/*
 * Exercises Logger through the calls a host app makes and reads the results back through its
 * LogRepository. newLogger registers a fresh logger under APP over the same storage, and stored
 * flushes queued writes before each read. Verdict stands in for a host evaluator with a fixed
 * shouldSample answer. The companion's rule JSON decides what is kept: SAMPLED samples every
 * session, and WITH_USER adds a 'user' rule that leaves sessions pending until a 'user' evaluator
 * answers.
 */
package com.dorvalin.logging.sampling

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.dorvalin.logging.LogUploader
import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession
import com.dorvalin.logging.storage.LogRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 to 8, through Logger as a host app calls it, read back through LogRepository. */
@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private val uploader = object : LogUploader {
        override suspend fun uploadLogs(logs: List<LogEntry>) = true
        override suspend fun uploadSessions(sessions: List<LogSession>) = true
    }

    /** An evaluator for [ruleId] whose verdict is fixed, and that records the rules it was given. */
    private class Verdict(override val ruleId: String, private val verdict: Boolean) : SamplingRuleEvaluator {
        /**
         * Stays null until shouldSample is called, then holds the rules given for ruleId.
         */
        var rulesSeen: List<Rule>? = null
        override val uniqueId: String? = null
        /**
         * Accepts any criteria, so the answer comes only from the fixed verdict in shouldSample.
         */
        override fun applySamplingCriteria(criteria: Map<String, String>) = true
        override fun shouldSample(rules: List<Rule>): Boolean {
            rulesSeen = rules
            return verdict
        }
    }

    /**
     * Each call replaces the registered logger while the stored rows stay, which
     * aNewLoggerClearsSessionsLeftPendingAndKeepsEvaluatedOnes depends on.
     */
    private fun newLogger(): Logger = Logger.forceNewInstance(context, APP, uploader)

    private fun <T> stored(logger: Logger, read: suspend LogRepository.() -> T): T {
        // Queued writes are flushed first, so a read sees every sample made before it; a false
        // flush fails the test.
        assertTrue(logger.flushBlocking())
        return runBlocking(Dispatchers.IO) { logger.logRepository.read() }
    }

    private fun sessions(logger: Logger) = stored(logger) { getSessionsOlderThan(Long.MAX_VALUE) }

    @After
    fun removeLogger() = Logger.removeInstance(APP)

    // Job 1
    @Test
    fun instancesAreKeptPerIdentifierUntilReplacedOrRemoved() {
        val first = Logger.getNewInstance(context, APP, uploader)
        // getNewInstance returns the logger already registered for the identifier instead of
        // making another.
        assertSame(first, Logger.getNewInstance(context, APP, uploader))
        assertSame(first, Logger.getInstance(APP))
        val forced = Logger.forceNewInstance(context, APP, uploader)
        assertNotSame(first, forced)
        assertSame(forced, Logger.getInstance(APP))
        Logger.removeInstance(APP)
        assertNull(Logger.getInstance(APP))
        // Both factories refuse a blank or empty identifier with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Logger.getNewInstance(context, " ", uploader) }
        assertThrows(IllegalArgumentException::class.java) { Logger.forceNewInstance(context, "", uploader) }
    }

    @Test
    fun aNewLoggerClearsSessionsLeftPendingAndKeepsEvaluatedOnes() {
        val first = newLogger()
        first.applyRule(SAMPLED)
        first.startSampling(emptyMap())
        val evaluated = sessions(first).single()
        val second = newLogger()
        // No 'user' evaluator is registered, so this session is stored still pending.
        second.applyRule(WITH_USER)
        second.startSampling(emptyMap())
        // The first logger's evaluated session comes first, then the second logger's pending one.
        assertEquals(listOf(false, true), sessions(second).map { it.pendingEvaluation })

        // Creating a third logger deletes the pending session and keeps the evaluated one.
        assertEquals(listOf(evaluated.sessionId), sessions(newLogger()).map { it.sessionId })
    }

    // Job 2
    @Test
    fun badJsonFallsBackToTheDefaultRules() {
        val logger = newLogger()
        val user = Verdict("user", true)
        logger.applyRule(SAMPLED)
        logger.addEvaluator(user)
        // Unparsable JSON still returns true here: the default rules replace SAMPLED, and the
        // 'user' evaluator says yes.
        assertTrue(logger.applyRule("{not json"))
        // The defaults give 'user' one rule: rate 1.0 with no criteria.
        assertEquals(listOf(Rule(1.0f, null)), user.rulesSeen)
    }

    @Test
    fun theDefaultRulesHaveTheSessionAndLogRulesThatStartSamplingNeeds() {
        val logger = newLogger()
        logger.applyRule("""{"user":[{"samplingRate":1.0}]}""")
        logger.applyDefaultRule()
        logger.startSampling(emptyMap())
        logger.updateSession(mapOf("started" to "yes"))
    }

    @Test
    fun applyRuleReturnsTheVerdictOfTheRegisteredEvaluators() {
        val logger = newLogger()
        logger.applyRule(SAMPLED)
        logger.addEvaluator(Verdict("user", false))
        // applyRule answers with the registered evaluator's verdict, which is false here.
        assertFalse(logger.applyRule(WITH_USER))
    }

    // Job 3
    @Test
    fun evaluatorsNeedRulesAndTheFirstForARuleIdWins() {
        val logger = newLogger()
        // Adding an evaluator before any rules are applied throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { logger.addEvaluator(Verdict("user", true)) }
        logger.applyRule(WITH_USER)
        logger.addEvaluator(Verdict("user", true))
        // This one is ignored because the first evaluator for 'user' stays, so its yes leaves the
        // session not pending.
        logger.addEvaluator(Verdict("user", false))
        logger.startSampling(emptyMap())
        assertFalse(sessions(logger).single().pendingEvaluation)
    }

    @Test
    fun aLateEvaluatorThatSaysYesClearsThePendingFlagInStorage() {
        val logger = newLogger()
        logger.applyRule(WITH_USER)
        logger.startSampling(emptyMap())
        assertTrue(sessions(logger).single().pendingEvaluation)
        // A yes from an evaluator added after the session started clears the stored pending flag.
        logger.addEvaluator(Verdict("user", true))
        assertFalse(sessions(logger).single().pendingEvaluation)
    }

    @Test
    fun aLateEvaluatorThatSaysNoRemovesTheSessionAndStopsSampling() {
        val logger = newLogger()
        logger.applyRule(WITH_USER)
        logger.startSampling(emptyMap())
        assertTrue(logger.sample { level = "ERROR" })
        // A late no deletes the stored session, and samples taken after it are refused.
        logger.addEvaluator(Verdict("user", false))
        assertEquals(emptyList<LogSession>(), sessions(logger))
        assertFalse(logger.sample { level = "ERROR" })
    }

    // Job 4
    @Test
    fun aSampledSessionIsStoredWithItsMetadata() {
        val logger = newLogger()
        logger.applyRule(SAMPLED)
        logger.startSampling(mapOf("user" to "u1", "os" to "35"))
        val session = sessions(logger).single()
        assertEquals(APP, session.applicationIdentifier)
        // Metadata is stored as given, under the logger's identifier, and the session is not
        // pending because SAMPLED has no rule waiting on an evaluator.
        assertEquals(mapOf("user" to "u1", "os" to "35"), session.metadata)
        assertFalse(session.pendingEvaluation)
    }

    @Test
    fun aSessionThatTheSessionRulesDropIsNotStoredNorSampled() {
        val logger = newLogger()
        // The same rules with the session rate set to 0.0, so this session is dropped.
        logger.applyRule(SAMPLED.replace("\"session\":[{\"samplingRate\":1.0}]", "\"session\":[{\"samplingRate\":0.0}]"))
        logger.startSampling(emptyMap())
        assertFalse(logger.sample { level = "ERROR" })
        assertEquals(emptyList<LogSession>(), sessions(logger))

        // The session rate is 1.0 but the 'user' rule has no answer, so the session is stored
        // pending and samples are accepted.
        logger.applyRule(WITH_USER)
        logger.startSampling(emptyMap())
        assertTrue(logger.sample { level = "ERROR" })
        assertTrue(sessions(logger).single().pendingEvaluation)
    }

    @Test
    fun startSamplingIsRefusedWithoutSessionAndLogRules() {
        val logger = newLogger()
        logger.startSampling(emptyMap())
        // Log rules alone are not enough: sampling stays off and no session is stored.
        logger.applyRule("""{"log":[{"samplingRate":1.0}]}""")
        logger.startSampling(emptyMap())
        assertFalse(logger.sample { level = "ERROR" })
        // updateSession throws IllegalStateException when no session is active.
        assertThrows(IllegalStateException::class.java) { logger.updateSession(mapOf("a" to "b")) }
        assertEquals(emptyList<LogSession>(), sessions(logger))
    }

    // Job 5
    @Test
    fun updateSessionMergesMetadataIntoTheStoredSession() {
        val logger = newLogger()
        assertThrows(IllegalStateException::class.java) { logger.updateSession(mapOf("a" to "1")) }
        logger.applyRule(SAMPLED)
        logger.startSampling(mapOf("a" to "1", "c" to "4"))
        // An empty map changes nothing and returns false.
        assertFalse(logger.updateSession(emptyMap()))
        // Merging overwrites 'a' from 1 to 2, adds 'b' and leaves 'c' at 4.
        assertTrue(logger.updateSession(mapOf("a" to "2", "b" to "3")))
        assertEquals(mapOf("a" to "2", "b" to "3", "c" to "4"), sessions(logger).single().metadata)
    }

    // Job 6
    @Test
    fun entriesAreStoredUnderTheirSessionAtTheLevelsTheLogRulesKeep() {
        val logger = newLogger()
        assertFalse(logger.sample { level = "ERROR" })
        logger.applyRule(SAMPLED)
        logger.startSampling(mapOf("n" to "1"))
        assertTrue(logger.sample { level = "ERROR"; payload = "first" })
        // INFO has rate 0.0 in LOG_RULES, so this entry is dropped.
        assertFalse(logger.sample { level = "INFO"; payload = "dropped" })
        // No log rule names WARN, and the test expects this entry to be dropped as well.
        assertFalse(logger.sample { level = "WARN"; payload = "no rule" })
        // A second startSampling opens a new session, and later entries go under it.
        logger.startSampling(mapOf("n" to "2"))
        assertTrue(logger.sample { level = "ERROR"; payload = "second" })

        val payloads = sessions(logger).associate { session ->
            session.metadata["n"] to stored(logger) { getEntriesForSession(session.sessionId) }.map { it.payload }
        }
        assertEquals(mapOf("1" to listOf("first"), "2" to listOf("second")), payloads)
    }

    // Job 7
    @Test
    fun flushingWaitsForEveryQueuedWrite() {
        val logger = newLogger()
        logger.applyRule(SAMPLED)
        logger.startSampling(emptyMap())
        // Thirty samples are queued before the suspending flush, which the test expects to return
        // true.
        repeat(30) { i -> logger.sample { level = "ERROR"; payload = "$i" } }
        assertTrue(runBlocking { logger.flushPendingLogs() })
        val sessionId = sessions(logger).single().sessionId
        assertEquals(30, stored(logger) { getEntriesForSession(sessionId) }.size)
    }

    // Job 8
    @Test
    fun clearAllRemovesTheSessionsAndTheirEntries() {
        val logger = newLogger()
        logger.applyRule(SAMPLED)
        logger.startSampling(emptyMap())
        logger.sample { level = "ERROR" }
        val sessionId = sessions(logger).single().sessionId
        logger.clearAll()
        assertEquals(emptyList<LogSession>(), sessions(logger))
        assertEquals(emptyList<LogEntry>(), stored(logger) { getEntriesForSession(sessionId) })

        // The result of sampling after clearAll is not checked; a new startSampling stores exactly
        // one fresh session.
        logger.sample { level = "ERROR" }
        logger.startSampling(emptyMap())
        assertEquals(1, sessions(logger).size)
    }

    companion object {
        const val APP = "host.app"
        /**
         * Rate 0.0 for INFO and 1.0 for ERROR, with criteria keyed on priority; other levels have
         * no rule.
         */
        const val LOG_RULES = """"log":[{"samplingRate":0.0,"samplingCriteria":{"priority":"INFO"}},""" +
            """{"samplingRate":1.0,"samplingCriteria":{"priority":"ERROR"}}]"""
        const val SAMPLED = """{"session":[{"samplingRate":1.0}],$LOG_RULES}"""
        /**
         * SAMPLED plus a 'user' rule, which keeps sessions pending until a 'user' evaluator
         * answers.
         */
        const val WITH_USER = """{"session":[{"samplingRate":1.0}],"user":[{"samplingRate":1.0}],$LOG_RULES}"""
    }
}
