/*
 * Binds every field of a LogSession to an UPDATE OR ABORT that rewrites the row carrying the same
 * sessionId; the row count it returns shows whether a match existed.
 */
package com.dorvalin.logging.storage

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

import com.dorvalin.logging.log.LogSession
import com.dorvalin.logging.util.GsonHolder

class LogSessionUpdateAdapter(private val sessionDao: LogSessionDaoImpl,database:RoomDatabase) : EntityDeletionOrUpdateAdapter<LogSession>(database) {
    override fun createQuery(): String {
        return "UPDATE OR ABORT `LogSession` SET `sessionId` = ?,`applicationIdentifier` = ?,`sessionTimeStamp` = ?,`metadata` = ?,`pendingEvaluation` = ? WHERE `sessionId` = ?"
    }

    override fun bind(statement: SupportSQLiteStatement, entity: LogSession) {
        statement.bindString(1, entity.sessionId)
        statement.bindString(2, entity.applicationIdentifier)
        statement.bindLong(3, entity.sessionTimeStamp)
        // metadata is saved as Gson JSON, the same form the insert adapter writes.
        sessionDao.converter!!.apply {
            statement.bindString(4, GsonHolder.gson.toJson(entity.metadata))
        }
        statement.bindLong(5, if (entity.pendingEvaluation) 1 else 0)
        // The WHERE key reuses sessionId, so an update can never change a session's id.
        statement.bindString(6, entity.sessionId)
    }
}
