/*
 * Reusable Room statement that deletes every LogEntry of one session; callers bind the session id
 * to its single placeholder before executing it.
 */
package com.dorvalin.logging.storage;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class LogEntryDeleteBySessionStatement extends SharedSQLiteStatement {
    public LogEntryDeleteBySessionStatement(RoomDatabase t) {
        super(t);
    }

    @NonNull
    @Override
    public String createQuery() {
        return "DELETE FROM LogEntry WHERE sessionId = ?";
    }
}
