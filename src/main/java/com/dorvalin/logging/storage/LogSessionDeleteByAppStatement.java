/*
 * Reusable Room statement that deletes every LogSession of one application; callers bind the
 * identifier to its single placeholder before executing it.
 */
package com.dorvalin.logging.storage;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class LogSessionDeleteByAppStatement extends SharedSQLiteStatement {
    public LogSessionDeleteByAppStatement(RoomDatabase database) {
        super(database);
    }

    @NonNull
    @Override
    public String createQuery() {
        return "DELETE FROM LogSession WHERE applicationIdentifier = ?";
    }
}
