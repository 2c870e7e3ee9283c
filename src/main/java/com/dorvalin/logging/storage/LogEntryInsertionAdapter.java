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
    public LogEntryInsertionAdapter(RoomDatabase t) {
        super(t);
    }

    @NonNull
    @Override
    public final String createQuery() {
        return "INSERT OR ABORT INTO `LogEntry` (`id`,`timeStamp`,`sessionId`,`level`,`payload`) VALUES (nullif(?, 0),?,?,?,?)";
    }

    @Override
    public final void bind(@NonNull final SupportSQLiteStatement supportSQLiteStatement, @NonNull final LogEntry entity) {
        supportSQLiteStatement.bindLong(1, entity.getId());
        supportSQLiteStatement.bindLong(2, entity.getTimeStamp());
        supportSQLiteStatement.bindString(3, entity.getSessionId());
        supportSQLiteStatement.bindString(4, entity.getLevel());
        supportSQLiteStatement.bindString(5, entity.getPayload());
    }
}
