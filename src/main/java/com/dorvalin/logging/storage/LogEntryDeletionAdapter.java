/*
 * Room deletion adapter that removes LogEntry rows by their id.
 */
package com.dorvalin.logging.storage;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dorvalin.logging.log.LogEntry;

/**
 * Room runs createQuery's statement once for each entity given to handleMultiple, binding that
 * entity's id; LogEntryDaoImpl.deleteEntries makes that call inside one transaction.
 */
public final class LogEntryDeletionAdapter extends EntityDeletionOrUpdateAdapter<LogEntry> {
    public LogEntryDeletionAdapter(RoomDatabase database) {
        super(database);
    }

    @NonNull
    public final String createQuery() {
        return "DELETE FROM `LogEntry` WHERE `id` = ?";
    }

    @Override
    public final void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final LogEntry entity) {
        // Only the id is bound, so the entity's other fields play no part, and an id with no row
        // deletes nothing.
        statement.bindLong(1, entity.getId());
    }
}
