/*
 * Declares the Room database with LogEntry and LogSession tables at schema version 3, routing
 * custom column types through LogTypeConverters and exposing one DAO per table.
 */
package com.dorvalin.logging.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.dorvalin.logging.log.LogEntry
import com.dorvalin.logging.log.LogSession
import com.dorvalin.logging.log.LogTypeConverters

@Database(
    entities = [LogEntry::class, LogSession::class],
    version = 3
)
@TypeConverters(LogTypeConverters::class)
abstract class SDKDatabase : RoomDatabase() {
    abstract fun logSessionDao(): LogSessionDao
    abstract fun logEntryDao(): LogEntryDao

    companion object {
        @JvmField
        var dbVersion = 0
    }
}
