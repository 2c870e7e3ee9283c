/*
 * Dagger factory that builds the SDK's Room database from the Context its provider returns,
 * creating a new database object on every get() call.
 */
package com.dorvalin.logging.di

import android.content.Context
import androidx.room.Room
import com.dorvalin.logging.log.LogTypeConverters
import com.dorvalin.logging.storage.SDKDatabase
import dagger.internal.DaggerGenerated
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.QualifierMetadata
import dagger.internal.ScopeMetadata
import javax.inject.Provider

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
class SDKDatabaseFactory(
  private val contextProvider: Provider<Context>
) : Factory<SDKDatabase> {
  public override fun `get`(): SDKDatabase {
    val context = contextProvider.`get`()
    // The application context is used so the database does not hold on to a shorter-lived Context.
    val applicationContext = context.applicationContext
    // Database file is named after the host application's package
    val databaseName = context.packageName + ".database"
    // Upgrading from schema version 1 or 2 drops and recreates the tables instead of migrating
    // them, so rows stored under those versions are lost.
    return Preconditions.checkNotNullFromProvides(
        Room.databaseBuilder(applicationContext, SDKDatabase::class.java, databaseName)
          .addTypeConverter(LogTypeConverters())
          .fallbackToDestructiveMigrationFrom(1, 2)
          .build()
      )
  }
}
