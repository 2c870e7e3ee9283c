/*
 * Room entity for a logging session, keyed by sessionId and indexed by application and timestamp.
 * It renders its exposed fields as JSON, and as a sampling subject it accepts every criteria set.
 */
package com.dorvalin.logging.log

import android.annotation.SuppressLint
import android.util.Log
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dorvalin.logging.sampling.SamplingRuleEvaluator
import com.dorvalin.logging.util.GsonHolder
import com.google.gson.annotations.Expose

@Entity(indices = [Index("applicationIdentifier", "sessionTimeStamp")])
data class LogSession(@Expose @PrimaryKey val sessionId: String,
                      @Expose val applicationIdentifier: String,
                      @Expose val sessionTimeStamp: Long,
                      @Expose var metadata: Map<String, String>,
                      @Expose(serialize = false) var pendingEvaluation: Boolean = false) : SamplingRuleEvaluator {

  @Ignore override val ruleId: String = "session"

  override val uniqueId: String?
    get() = null

  override fun toString(): String {
    return GsonHolder.exposedGson.toJson(this)
  }

  @SuppressLint("LogNotTimber")
  override fun applySamplingCriteria(criteria: Map<String, String>): Boolean {

    if (criteria.isNotEmpty()) {
      Log.w("Logger", "Log session is sampled only based on sampling rate. Custom criteria will not be applied.")
    }

    return true
  }
}
