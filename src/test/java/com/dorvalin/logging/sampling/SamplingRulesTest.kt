/*
 * Tests the sampling rules from the id hash up: UniqueIdHasher's spread, Rule.decide against a
 * rate, shouldSample over a list of rules, and how LogEntry and LogSession match criteria. Each
 * test builds its rules and entries inline, and only the fixed id list is shared.
 */
package com.dorvalin.logging.sampling

import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that sampling rests on; Robolectric hosts android.util.Log. */
@RunWith(RobolectricTestRunner::class)
class SamplingRulesTest {
    /**
     * Only the level varies between entries, since the priority criterion is matched against it.
     */
    private fun entry(level: String) = LogEntry(0, 0L, "s", level, "")

    /** Matches ERROR criteria, like an ERROR entry, but carries an id. */
    private class ErrorWithId(override val uniqueId: String) : SamplingRuleEvaluator {
        override val ruleId = "log"
        override fun applySamplingCriteria(criteria: Map<String, String>) = criteria["priority"] == "ERROR"
    }

    /**
     * Two hundred ids give enough samples for the spread check to be meaningful.
     */
    private val ids = (1..200).map { "user-$it" }

    @Test
    fun theHashOfAnIdIsTheSameEveryTimeAndSpreadsFromZeroToOne() {
        val hashes = ids.map { UniqueIdHasher.hash(it) }
        assertEquals(hashes, ids.map { UniqueIdHasher.hash(it) })
        assertTrue(hashes.all { it in 0.0..1.0 })
        // About half the hashes should fall at or below 0.5; the band allows 60 to 140 of the 200,
        // which is 30% to 70%.
        assertTrue(hashes.count { it <= 0.5 } in 60..140)
        assertNotEquals(UniqueIdHasher.hash("a"), UniqueIdHasher.hash("b"), 0.0)
    }

    @Test
    fun ruleDecidesByTheIdsHashOrByChanceAgainstTheRate() {
        val half = Rule(0.5f, null)
        // With an id, decide equals hash <= rate, so rate 0.5 picks exactly the ids whose hash is
        // at most 0.5.
        assertEquals(ids.map { UniqueIdHasher.hash(it) <= 0.5 }, ids.map { half.decide(it) })
        // A rate above 1, such as 3, samples every id just like 1.
        assertTrue(ids.all { Rule(1f, null).decide(it) && Rule(3f, null).decide(it) })
        assertFalse(ids.any { Rule(0f, null).decide(it) })
        // Without an id the outcome is random, so only rates 1 and 0 give a fixed result to
        // assert.
        assertTrue(Rule(1f, null).decide())
        assertFalse(Rule(0f, null).decide())
    }

    @Test
    fun unconditionalRulesAreAGateThatOnePassingRuleOpens() {
        val error = entry("ERROR")
        assertFalse(error.shouldSample(emptyList()))
        // Empty criteria count as unconditional here, so this rule's rate of 1 opens the gate.
        assertTrue(error.shouldSample(listOf(Rule(0f, null), Rule(1f, emptyMap()))))
        // A matching conditional rule does not sample the entry when every unconditional rule
        // fails.
        assertFalse(error.shouldSample(listOf(Rule(0f, null), Rule(1f, mapOf("priority" to "ERROR")))))
    }

    @Test
    fun aConditionalRulePassesOnlyWhenItsCriteriaMatchAndItsRateAllows() {
        val rules = listOf(
            Rule(1f, null),
            Rule(0f, mapOf("priority" to "INFO")),
            Rule(1f, mapOf("priority" to "ERROR"))
        )
        assertTrue(entry("ERROR").shouldSample(rules))
        // INFO matches a rule with rate 0, so it fails even though the gate is open.
        assertFalse(entry("INFO").shouldSample(rules))
        // DEBUG matches no conditional rule, so the open gate alone does not sample it.
        assertFalse(entry("DEBUG").shouldSample(rules))
    }

    @Test
    fun theEvaluatorsIdDecidesEveryRuleTheSameWay() {
        val rules = listOf(Rule(0.5f, null), Rule(0.5f, mapOf("priority" to "ERROR")))
        // Both rules use the same id hash, so they agree on every id and the result is hash <=
        // 0.5.
        assertEquals(ids.map { UniqueIdHasher.hash(it) <= 0.5 }, ids.map { ErrorWithId(it).shouldSample(rules) })
    }

    @Test
    fun anEntryMatchesOnlyPriorityCriteriaEqualToItsLevel() {
        val error = entry("ERROR")
        assertTrue(error.applySamplingCriteria(emptyMap()))
        assertTrue(error.applySamplingCriteria(mapOf("priority" to "ERROR")))
        assertFalse(error.applySamplingCriteria(mapOf("priority" to "INFO")))
        assertFalse(error.applySamplingCriteria(mapOf("tag" to "x")))
        // Any key other than priority fails the match, even when priority itself matches.
        assertFalse(error.applySamplingCriteria(mapOf("priority" to "ERROR", "tag" to "x")))
    }

    @Test
    fun aSessionIgnoresCriteriaAndIsSampledByRateAlone() {
        val session = LogSession("id", "app", 0L, emptyMap())
        // The criteria name a key the session never checks, so only the rate decides.
        assertTrue(session.shouldSample(listOf(Rule(1f, mapOf("country" to "nowhere")))))
        assertFalse(session.shouldSample(listOf(Rule(0f, mapOf("country" to "nowhere")))))
    }
}
