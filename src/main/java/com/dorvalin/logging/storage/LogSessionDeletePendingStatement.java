/*
 * Reusable Room statement that deletes an application's LogSession rows whose pendingEvaluation is
 * 1; the caller binds the application identifier to the only placeholder.
 */
package com.dorvalin.logging.storage;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class LogSessionDeletePendingStatement extends SharedSQLiteStatement {
    public LogSessionDeletePendingStatement(RoomDatabase database) {
        super(database);
    }

    @NonNull
    @Override
    public String createQuery() {
        return "DELETE FROM LogSession WHERE pendingEvaluation = 1 AND applicationIdentifier = ?";
    }
}
