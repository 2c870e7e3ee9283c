/*
 * Decides whether a log event passes a list of Rule objects. Unconditional rules act as a gate,
 * and conditional rules only count when their criteria match the event according to the
 * implementation's applySamplingCriteria. Each decide call receives uniqueId, so the same
 * identifier yields the same hashed value for every rule.
 */
package com.dorvalin.logging.sampling

/**
 * Interface for evaluating sampling rules.
 *
 * An evaluator checks if a [Rule] matches a log event and decides to allow or block it.
 */
interface SamplingRuleEvaluator {
    /**
     * Decides whether a log event should be logged based on the given rules.
     */
    fun shouldSample(rules: List<Rule>): Boolean {
        // Decide if log should be passed through:
        // 1. Unconditional rule has to pass for any conditional rule to be accepted.
        // 2. If no conditional rule is found, then log should be passed.
        // 3. Any of the conditional rule should pass.
        if (rules.isEmpty()) {
            // An empty rule list blocks the event.
            return false
        }
        val hasUnconditional = rules.any { it.samplingCriteria.isNullOrEmpty() }
        // Every unconditional rule may be tried, and a single pass is enough to open the gate.
        // Example: rates 0.1 and 0.6 with a random draw of 0.4 fail the first but pass the second.
        if (hasUnconditional && rules.none { it.samplingCriteria.isNullOrEmpty() && it.decide(uniqueId) }) {
            return false
        }

        val conditionalRules = rules.filter { !it.samplingCriteria.isNullOrEmpty() }
        if (conditionalRules.isEmpty()) {
            // Only unconditional rules exist, and the gate above already passed.
            return true
        }
        // The filter above guarantees criteria is non-null; the comparison with true turns the
        // nullable let result into a plain Boolean.
        return conditionalRules.any { rule ->
            rule.samplingCriteria?.let { criteria ->
                applySamplingCriteria(criteria) && rule.decide(uniqueId)
            } == true
        }
    }

    /**
     * Gets an identifier for the specific rule implementation.
     *
     * @return A unique string ID for this evaluator instance.
     */
    val ruleId: String

    /**
     * Gets an optional unique identifier for this specific evaluation context (e.g., user ID).
     *
     * @return A unique string identifier, or null.
     */
    val uniqueId: String?

    /**
     * Checks if the provided sampling criteria match the current log entry's identifiers.
     *
     * @param criteria A map of criteria keys and values to check (e.g., mapOf("deviceOsVersion" to "ios:17.2")).
     * @return True if the criteria match the current log entry's schema.
     */
    fun applySamplingCriteria(criteria: Map<String, String>): Boolean
}
