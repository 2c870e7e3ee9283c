/*
 * Implements LogSessionDao on Room's runtime helpers: writes run the insert, delete and update
 * adapters inside explicit transactions, bulk deletes use shared prepared statements, and reads
 * map cursor rows back into LogSession objects. Each method first asserts that no suspending
 * transaction is active on the caller. The insert and update adapters read converter from this
 * DAO, which fetches it lazily and caches it; metadata travels as JSON text through Gson.
 */
package com.dorvalin.logging.storage

import android.database.Cursor

import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil

import com.dorvalin.logging.log.LogSession
import com.dorvalin.logging.log.LogTypeConverters
import com.dorvalin.logging.util.GsonHolder

@Suppress("UNCHECKED_CAST")
class LogSessionDaoImpl(private val database: SDKDatabase):LogSessionDao {
    /**
     * Built in init because the insert and update adapters take this DAO as an argument.
     */
    private val insertAdapter : LogSessionInsertionAdapter
    private val deleteAdapter : LogSessionDeletionAdapter
    private val updateAdapter : LogSessionUpdateAdapter

    init {
        // Handing out this during construction works because the adapters touch converter only
        // later, in bind.
        insertAdapter = LogSessionInsertionAdapter(this, database)
        deleteAdapter = LogSessionDeletionAdapter(database)
        updateAdapter = LogSessionUpdateAdapter(this,database)
    }

    override fun insertSession(session: LogSession){
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            insertAdapter.insert(session)
            // Marked successful only after insert returns; if it throws, endTransaction in finally
            // rolls the insert back.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    override fun deleteSession(session: LogSession) {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            deleteAdapter.handle(session)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    override fun deleteSessions(sessions: List<LogSession>) {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            // All sessions are deleted in one transaction, so a failure partway leaves none
            // removed.
            deleteAdapter.handleMultiple(sessions)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    override fun updateSession(session: LogSession): Int {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        return try {
            // Row count of the update, 1 when a stored session has this sessionId and 0 when none
            // does; read before endTransaction commits.
            val result = updateAdapter.handle(session)
            database.setTransactionSuccessful()
            result
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Shared prepared statement: every acquire must be matched by release, which the outer finally
     * guarantees even when the delete throws.
     */
    private val deleteByAppStatement = LogSessionDeleteByAppStatement(database)

    override fun deleteSessionsForApplication(applicationIdentifier: String){
        database.assertNotSuspendingTransaction()
        val statement = deleteByAppStatement.acquire()
        statement.bindString(1, applicationIdentifier)
        // The inner finally ends the transaction before the outer one releases the statement, so
        // release happens after commit or rollback.
        try {
            database.beginTransaction()
            try {
                statement.executeUpdateDelete()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        } finally {
            deleteByAppStatement.release(statement)
        }
    }

    private val deletePendingStatement = LogSessionDeletePendingStatement(database)

    override fun deletePendingSessions(applicationIdentifier: String) {
        database.assertNotSuspendingTransaction()
        // Same acquire, bind, transaction and release sequence as deleteSessionsForApplication,
        // using the other prepared statement.
        val statement = deletePendingStatement.acquire()
        statement.bindString(1, applicationIdentifier)
        try {
            database.beginTransaction()
            try {
                statement.executeUpdateDelete()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        } finally {
            deletePendingStatement.release(statement)
        }
    }

    /**
     * The first parameter is bound as applicationIdentifier. Returns sessions with
     * pendingEvaluation 0, oldest first, skipping offset rows; offset 200 yields the 201st to
     * 300th matches.
     */
    override fun getPendingSessions(applicationIdentifier: String, offset: Int): ArrayList<LogSession> {
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM LogSession WHERE pendingEvaluation = 0 AND applicationIdentifier = ? ORDER BY LogSession.sessionTimeStamp LIMIT ? OFFSET ?", 3)
        _statement.bindString(1, applicationIdentifier)
        // Page size is fixed at 100 regardless of the caller.
        _statement.bindLong(2, 100)
        _statement.bindLong(3, offset.toLong())
        database.assertNotSuspendingTransaction()
        // maybeCopy false and a null cancellation signal: the cursor reads directly from the
        // database and cannot be cancelled.
        val _cursor: Cursor = DBUtil.query(database, _statement, false, null)
        try {
            // use closes the cursor, then the finally releases the pooled query back to
            // RoomSQLiteQuery.
            return _cursor.use{cursor ->
                val _cursorIndexOfSessionId: Int = CursorUtil.getColumnIndexOrThrow(cursor, "sessionId")
                val _cursorIndexOfApplicationIdentifier: Int = CursorUtil.getColumnIndexOrThrow(cursor, "applicationIdentifier")
                val _cursorIndexOfSessionTimeStamp: Int = CursorUtil.getColumnIndexOrThrow(cursor, "sessionTimeStamp")
                val _cursorIndexOfMetadata: Int = CursorUtil.getColumnIndexOrThrow(cursor, "metadata")
                val _cursorIndexOfPendingEvaluation: Int = CursorUtil.getColumnIndexOrThrow(cursor, "pendingEvaluation")

                val _result: ArrayList<LogSession> = ArrayList(cursor.count)
                while (cursor.moveToNext()) {
                    val _tmpSessionId = cursor.getString(_cursorIndexOfSessionId)
                    val _tmpApplicationIdentifier = cursor.getString(_cursorIndexOfApplicationIdentifier)
                    val _tmpSessionTimeStamp = cursor.getLong(_cursorIndexOfSessionTimeStamp)
                    // converter must be non-null here, but Gson does the decoding into a raw
                    // HashMap; the cast to HashMap<String, String> is unchecked, so element types
                    // are not verified.
                    val _tmpMetadata = converter!!.run {
                        GsonHolder.gson.fromJson(cursor.getString(_cursorIndexOfMetadata), HashMap::class.java) as HashMap<String, String>
                    }
                    // Any non-zero value reads as true, matching the 1 or 0 the adapters write.
                    val _tmpPendingEvaluation = cursor.getInt(_cursorIndexOfPendingEvaluation) != 0

                    _result.add(LogSession(_tmpSessionId,_tmpApplicationIdentifier,_tmpSessionTimeStamp,_tmpMetadata,_tmpPendingEvaluation))
                }
                _result
            }
        } finally {
            _statement.release()
        }
    }

    /**
     * The synchronized getter makes concurrent first callers fetch the converter from the database
     * once; later calls return the cached instance.
     */
    @Suppress("PropertyName")
    var converter: LogTypeConverters? = null
    @Synchronized
    get() {
    if (field == null) {
        field = database.getTypeConverter(LogTypeConverters::class.java)
    }
    return field
}

    /**
     * Returns all of this application's sessions timestamped strictly before timeStamp, oldest
     * first, with no pending filter and no limit; with timeStamp 1000, a session at 999 is
     * included and one at 1000 is not.
     */
    override fun getSessionsBefore(applicationIdentifier: String, timeStamp: Long): ArrayList<LogSession> {
        val sql = """
        SELECT * FROM LogSession 
        WHERE applicationIdentifier = ? 
        AND sessionTimeStamp < ? 
        ORDER BY sessionTimeStamp ASC
    """
        val statement = RoomSQLiteQuery.acquire(sql,  2)
        statement.bindString(1, applicationIdentifier)
        statement.bindLong(2, timeStamp)
        database.assertNotSuspendingTransaction()
        val cursor = DBUtil.query(database, statement,false, null)
        // Cursor closed and query released explicitly here, in that order.
        try {
            val cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(cursor, "sessionId")
            val cursorIndexOfApplicationIdentifier = CursorUtil.getColumnIndexOrThrow(cursor, "applicationIdentifier")
            val cursorIndexOfSessionTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "sessionTimeStamp")
            val cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(cursor, "metadata")
            val cursorIndexOfPendingEvaluation = CursorUtil.getColumnIndexOrThrow(cursor, "pendingEvaluation")
            val result = ArrayList<LogSession>(cursor.count)
            while(cursor.moveToNext()) {
                val tmpSessionId = cursor.getString(cursorIndexOfSessionId)
                val tmpApplicationIdentifier = cursor.getString(cursorIndexOfApplicationIdentifier)
                val tmpSessionTimeStamp = cursor.getLong(cursorIndexOfSessionTimeStamp)
                val tmpMetadata = converter!!.run {
                    GsonHolder.gson.fromJson(cursor.getString(cursorIndexOfMetadata), HashMap::class.java) as HashMap<String, String>
                }
                val tmpPendingEvaluation = cursor.getInt(cursorIndexOfPendingEvaluation) != 0
                result.add(LogSession(tmpSessionId,tmpApplicationIdentifier,tmpSessionTimeStamp,tmpMetadata,tmpPendingEvaluation))
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }
}
