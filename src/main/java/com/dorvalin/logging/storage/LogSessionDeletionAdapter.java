/*
 * Room deletion adapter that removes LogSession rows by sessionId: createQuery supplies the
 * statement, and bind fills its one placeholder from each entity.
 */
package com.dorvalin.logging.storage;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dorvalin.logging.log.LogSession;

public final class LogSessionDeletionAdapter extends EntityDeletionOrUpdateAdapter<LogSession>{
    public LogSessionDeletionAdapter(RoomDatabase database) {
        super(database);
    }

    @NonNull
    public final String createQuery() {
        return "DELETE FROM `LogSession` WHERE `sessionId` = ?";
    }

    @Override
    public final void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final LogSession entity) {
        // Only sessionId is bound, so the entity's other fields never affect which row is deleted.
        statement.bindString(1, entity.getSessionId());
    }
}
