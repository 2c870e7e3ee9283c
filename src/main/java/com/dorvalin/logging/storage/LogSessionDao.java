/*
 * Room DAO for the LogSession table, from whose annotations Room generates the implementation.
 * Most reads and bulk deletes are scoped to one applicationIdentifier, while single-session
 * deletes and updates match the entity's primary key.
 */
package com.dorvalin.logging.storage;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.dorvalin.logging.log.LogSession;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Dao
public interface LogSessionDao {
    @Delete
    void deleteSession(@NotNull LogSession logSession);

    @Delete
    void deleteSessions(@NotNull List<LogSession> logSession);

    @Query("DELETE FROM LogSession WHERE applicationIdentifier = :applicationId")
    void deleteSessionsForApplication(@NotNull String applicationId);

    /**
     * Selects the application's sessions with pendingEvaluation 0, oldest sessionTimeStamp first,
     * returning at most limit rows.
     */
    @Query("SELECT * FROM LogSession WHERE pendingEvaluation = 0 AND applicationIdentifier = :applicationId ORDER BY LogSession.sessionTimeStamp LIMIT :limit OFFSET :offset")
    @NotNull
    ArrayList<LogSession> getPendingSessions(@NotNull String applicationId, int limit);

    /**
     * Removes only the rows flagged pendingEvaluation 1 and leaves those at 0 for
     * getPendingSessions.
     */
    @Query("DELETE FROM LogSession WHERE pendingEvaluation = 1 AND applicationIdentifier = :applicationId")
    void deletePendingSessions(@NotNull String applicationId);

    @Insert
    void insertSession(@NotNull LogSession logSession);

    /**
     * Returns the number of rows changed, 0 when no stored row matches the session's key.
     */
    @Update
    int updateSession(@NotNull LogSession logSession);

    /**
     * The comparison is strict, so a session stamped exactly at cutoffTimestamp is excluded;
     * results run oldest first.
     */
    @Query("\n        SELECT * FROM LogSession \n        WHERE applicationIdentifier = :applicationId \n        AND sessionTimeStamp < :cutoffTimestamp \n        ORDER BY sessionTimeStamp ASC\n    ")
    @NotNull
    ArrayList<LogSession> getSessionsBefore(@NotNull String applicationId, long cutoffTimestamp);

}
