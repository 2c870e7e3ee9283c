/*
 * Declares the storage contract for log entries and sessions, covering writes, batched and
 * time-based session reads, and bulk clears. Every result is nullable, even the Unit-returning
 * writes, and the lists are raw, so callers must null-check results and cast elements themselves.
 */
package com.dorvalin.logging.storage;

import com.dorvalin.logging.log.LogEntry;
import com.dorvalin.logging.log.LogSession;

import java.util.List;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LogStore2 {
    @Nullable
    Unit addLogEntry(@NotNull LogEntry logEntry);

    @Nullable
    Unit insertSession(@NotNull LogSession logSession);

    @Nullable
    List getEntriesForSession(@NotNull String s);

    @Nullable
    List getSessionBatch(int chunkSize);

    @Nullable
    Unit deleteSessions(@NotNull List sessions);

    @Nullable
    Unit clearPendingSessions();

    @Nullable
    Unit clearAllLogEntries();

    @Nullable
    Unit deleteLogEntries(@NotNull List logEntries);

    @Nullable
    Unit removeSession(@NotNull LogSession logSession);

    @Nullable
    Boolean updateSession(@NotNull LogSession logSession);

    @Nullable
    List getSessionsOlderThan(long timeStamp);
}
