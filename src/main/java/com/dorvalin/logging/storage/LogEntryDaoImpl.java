/*
 * Implements LogEntryDao directly against a Room database. Inserts and deletes go through entity
 * adapters inside a transaction, and lookups by session run a bound SQL query and turn cursor rows
 * into LogEntry objects. Each write begins a transaction and marks it successful only after the
 * adapter call returns. It then ends the transaction in a finally block, so an exception rolls the
 * write back. The constructor builds the adapters once, and every call on this instance shares
 * them.
 */
package com.dorvalin.logging.storage;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.dorvalin.logging.log.LogEntry;

import java.util.ArrayList;
import java.util.List;

public final class LogEntryDaoImpl implements LogEntryDao {
    public final RoomDatabase database;
    public final LogEntryInsertionAdapter insertAdapter;
    public final LogEntryDeletionAdapter deleteAdapter;

    public LogEntryDaoImpl(@NonNull final SDKDatabase database) {
        this.database = database;
        this.insertAdapter = new LogEntryInsertionAdapter(database);
        this.deleteAdapter = new LogEntryDeletionAdapter(database);
    }

    @Override
    public final void insertEntry(final LogEntry entry) {
        // Fails fast if called inside a suspending transaction, before any transaction is opened.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();

        try {
            insertAdapter.insert(entry);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void deleteEntries(final List<LogEntry> list) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The whole list is deleted in one transaction, so either every row goes or none does.
            deleteAdapter.handleMultiple(list);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final ArrayList<LogEntry> getEntriesBySessionId(final String sessionId) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM LogEntry WHERE sessionId = ? LIMIT ?", 2);
        statement.bindString(1, sessionId);
        // Caps the result at 100 rows, so matching entries past the first 100 that SQLite returns
        // are not read.
        statement.bindLong(2, 100);
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // Column indices are looked up by name once, before the loop; a missing column throws
            // instead of reading the wrong field.
            final int cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "timeStamp");
            final int cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(cursor, "sessionId");
            final int cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(cursor, "level");
            final int cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(cursor, "payload");
            // Sized from the cursor's row count; a session with no entries yields an empty list,
            // never null.
            final ArrayList<LogEntry> list = new ArrayList<LogEntry>(cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(
                        new LogEntry(
                                cursor.getInt(cursorIndexOfId),
                                cursor.getLong(cursorIndexOfTimeStamp),
                                cursor.getString(cursorIndexOfSessionId),
                                cursor.getString(cursorIndexOfLevel),
                                cursor.getString(cursorIndexOfPayload)
                        )
                );
            }
            return list;
        } finally {
            // The cursor is closed and the query released back to Room's pool even if mapping a
            // row throws.
            cursor.close();
            statement.release();
        }
    }
}
