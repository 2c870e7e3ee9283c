/*
 * Holds one sampling rate with optional criteria and turns it into a yes-or-no decision. It
 * compares a number derived from a caller identifier, or drawn at random, against the rate.
 */
package com.dorvalin.logging.sampling

/**
 * Represents a log sampling rule.
 *
 * @property samplingRate The probability (0.0 to 1.0) of logging.
 * @property samplingCriteria A map of key-value pairs the rule applies to; null or empty for an unconditional rule.
 */
data class Rule(
    val samplingRate: Float, // Range: 0.0 to 1.0
    val samplingCriteria: Map<String, String>?
) {
    /**
     * Determines whether the rule passes using a random value or a deterministic hashed value.
     *
     * @param uniqueIdentifier Optional string for deterministic hashing (e.g., sessionId or userId).
     * @return True if the rule passes by hashing or probability; false otherwise.
     */
    fun decide(uniqueIdentifier: String? = null): Boolean {
        val probability = if (uniqueIdentifier != null) {
            // With an identifier, the number comes from UniqueIdHasher rather than chance, so the
            // result does not vary between calls with the same identifier.
            UniqueIdHasher.hash(uniqueIdentifier)
        } else {
            Math.random()
        }
        // A rate above 1 is capped at 1. Example: a rate of 0.25 passes for a draw of 0.1 and
        // fails for 0.4.
        return probability <= samplingRate.coerceAtMost(1f)
    }
}
