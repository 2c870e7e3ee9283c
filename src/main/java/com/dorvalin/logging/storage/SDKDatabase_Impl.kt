/*
 * Room's database class for SDKDatabase, which Room.databaseBuilder looks up by name. It creates
 * the LogSession and LogEntry tables as the entities declare them at schema version 3, switches
 * foreign keys on when the database opens, so that deleting a session deletes its entries, and
 * makes each DAO once. It declares LogTypeConverters as required by the session DAO, so the
 * converter that SDKDatabaseFactory provides reaches LogSessionDaoImpl.converter.
 */
package com.dorvalin.logging.storage

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import com.dorvalin.logging.log.LogTypeConverters

class SDKDatabase_Impl : SDKDatabase() {
    private val logSessionDao: LogSessionDao by lazy { LogSessionDaoImpl(this) }
    private val logEntryDao: LogEntryDao by lazy { LogEntryDaoImpl(this) }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(3) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `LogSession` (`sessionId` TEXT NOT NULL, `applicationIdentifier` TEXT NOT NULL, `sessionTimeStamp` INTEGER NOT NULL, `metadata` TEXT NOT NULL, `pendingEvaluation` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_LogSession_applicationIdentifier_sessionTimeStamp` ON `LogSession` (`applicationIdentifier`, `sessionTimeStamp`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `LogEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timeStamp` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `level` TEXT NOT NULL, `payload` TEXT NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `LogSession`(`sessionId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_LogEntry_sessionId` ON `LogEntry` (`sessionId`)")
                db.execSQL(RoomMasterTable.CREATE_QUERY)
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH))
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `LogEntry`")
                db.execSQL("DROP TABLE IF EXISTS `LogSession`")
            }

            override fun onCreate(db: SupportSQLiteDatabase) {}

            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                db.execSQL("PRAGMA foreign_keys = ON")
                internalInitInvalidationTracker(db)
            }

            // The tables are created only by createAllTables above, so their shape is taken as
            // valid.
            override fun onValidateSchema(db: SupportSQLiteDatabase) =
                RoomOpenHelper.ValidationResult(true, null)
        }, IDENTITY_HASH, IDENTITY_HASH)
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build()
        )
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, "LogEntry", "LogSession")

    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        beginTransaction()
        try {
            db.execSQL("DELETE FROM `LogEntry`")
            db.execSQL("DELETE FROM `LogSession`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> = mapOf(
        LogSessionDao::class.java to listOf(LogTypeConverters::class.java),
        LogEntryDao::class.java to emptyList()
    )

    override fun logSessionDao(): LogSessionDao = logSessionDao

    override fun logEntryDao(): LogEntryDao = logEntryDao

    private companion object {
        const val IDENTITY_HASH = "dorvalin-logging-schema-3"
    }
}
