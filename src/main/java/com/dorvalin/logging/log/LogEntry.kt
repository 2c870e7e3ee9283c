/*
 * Room entity for one log line that belongs to a LogSession, and a sampling subject that matches
 * criteria only against its level.
 */
package com.dorvalin.logging.log

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dorvalin.logging.sampling.SamplingRuleEvaluator
import com.dorvalin.logging.util.GsonHolder
import com.google.gson.annotations.Expose

/**
 * Deleting a LogSession cascades to its entries, and the sessionId index serves those lookups.
 */
@Entity(indices = [Index("sessionId")], foreignKeys = [ForeignKey(entity = LogSession::class, parentColumns = ["sessionId"], childColumns = ["sessionId"], onDelete = ForeignKey.CASCADE)])
data class LogEntry(
  @Expose(serialize = false) @PrimaryKey(autoGenerate = true) val id: Int,
  @Expose val timeStamp: Long,
  @Expose val sessionId: String,
  @Expose var level: String,
  @Expose var payload: String) : SamplingRuleEvaluator {

  @Ignore
  override val ruleId = "log"

  override val uniqueId: String?
    get() = null

  companion object {}

  override fun toString(): String {
    return GsonHolder.exposedGson.toJson(this)
  }

  /**
   * Every key must be "priority" with a value equal to level. For example, {priority=ERROR}
   * accepts an ERROR entry, while {tag=x} rejects any entry, and an empty map accepts all.
   */
  override fun applySamplingCriteria(criteria: Map<String, String>): Boolean {
    if (criteria.isEmpty()) return true
    for ((key, value) in criteria) {
      if (key == "priority" && level == value) {
        continue
      }
      return false
    }
    return true
  }
}
