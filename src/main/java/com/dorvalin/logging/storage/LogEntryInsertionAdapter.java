/*
 * Binds a LogEntry's fields, in column order, to an INSERT OR ABORT statement. An id of 0 is
 * bound as NULL, so SQLite assigns the next id.
 */
package com.dorvalin.logging.storage;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dorvalin.logging.log.LogEntry;

public final class LogEntryInsertionAdapter extends EntityInsertionAdapter<LogEntry> {
    public LogEntryInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @NonNull
    @Override
    public final String createQuery() {
        return "INSERT OR ABORT INTO `LogEntry` (`id`,`timeStamp`,`sessionId`,`level`,`payload`) VALUES (nullif(?, 0),?,?,?,?)";
    }

    @Override
    public final void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final LogEntry entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTimeStamp());
        statement.bindString(3, entity.getSessionId());
        statement.bindString(4, entity.getLevel());
        statement.bindString(5, entity.getPayload());
    }
}
