/*
 * Turns an identifier into a number from 0 to 1 that is the same every time for the same
 * identifier, so a rule's decision for that identifier does not change between calls.
 */
package com.dorvalin.logging.sampling

import java.nio.ByteBuffer
import java.security.MessageDigest

internal object UniqueIdHasher {
    /**
     * Reads the first four bytes of the identifier's SHA-256 digest as an unsigned number and
     * scales it into the range 0 to 1.
     */
    fun hash(id: String): Double {
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        return (ByteBuffer.wrap(digest).int.toLong() and 0xFFFFFFFFL).toDouble() / 0xFFFFFFFFL
    }
}
