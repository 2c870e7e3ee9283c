/*
 * Binds a LogSession's five fields, in column order, to an INSERT OR ABORT statement, so a
 * constraint clash fails the insert rather than replacing the stored row.
 */
package com.dorvalin.logging.storage

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

import com.dorvalin.logging.log.LogSession
import com.dorvalin.logging.util.GsonHolder

class LogSessionInsertionAdapter (private val sessionDao: LogSessionDaoImpl, database:RoomDatabase) : EntityInsertionAdapter<LogSession>(database) {
    override fun createQuery(): String {
        return "INSERT OR ABORT INTO `LogSession` (`sessionId`,`applicationIdentifier`,`sessionTimeStamp`,`metadata`,`pendingEvaluation`) VALUES (?,?,?,?,?)"
    }

    override fun bind(statement: SupportSQLiteStatement, entity: LogSession) {
        statement.bindString(1, entity.sessionId)
        statement.bindString(2, entity.applicationIdentifier)
        statement.bindLong(3, entity.sessionTimeStamp)
            // converter!! throws if it cannot be obtained, though the JSON text itself comes from
            // Gson.
            sessionDao.converter!!.apply {
                statement.bindString(4, GsonHolder.gson.toJson(entity.metadata))
            }
        // Booleans are stored as 1 or 0.
        statement.bindLong(5, if (entity.pendingEvaluation) 1 else 0)
    }
}
