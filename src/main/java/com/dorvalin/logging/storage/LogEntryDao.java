/*
 * Room DAO for the LogEntry table: inserts one entry, reads a session's entries and deletes
 * entries by their generated id.
 */
package com.dorvalin.logging.storage;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.dorvalin.logging.log.LogEntry;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Dao
public interface LogEntryDao {
    @Insert
    void insertEntry(@NotNull LogEntry entry);

    /**
     * Returns at most 100 entries of the session.
     */
    @Query("SELECT * FROM LogEntry WHERE sessionId = :sessionId LIMIT 100")
    @NotNull
    ArrayList<LogEntry> getEntriesBySessionId(@NotNull String sessionId);

    @Delete
    void deleteEntries(@NotNull List<LogEntry> entries);
}
