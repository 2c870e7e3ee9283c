/*
 * Hand-built component for one logger: holds what Logger.getNewInstance was given and provides
 * one SDKDatabase per component (made once, through DoubleCheck), the LogStore for that database
 * and identifier, the rotation config and the SessionRotator for the upload worker.
 */
package com.dorvalin.logging.di

import android.content.Context
import com.dorvalin.logging.LogUploader
import com.dorvalin.logging.rotation.LogRotationConfig
import com.dorvalin.logging.rotation.SessionRotator
import com.dorvalin.logging.storage.LogRepository
import com.dorvalin.logging.storage.LogStore
import com.dorvalin.logging.storage.SDKDatabase
import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import javax.inject.Provider

class LoggingComponentImpl(
  context: Context,
  val applicationIdentifier: String,
  logUploader: LogUploader
) : LoggingComponent {
  val sdkDatabaseProvider: Provider<SDKDatabase> =
    DoubleCheck.provider(SDKDatabaseFactory(InstanceFactory.create(context)))

  val logUploaderProvider: Provider<LogUploader> = InstanceFactory.create(logUploader)

  val logRepositoryProvider: Provider<LogRepository> =
    Provider { LogStore(sdkDatabaseProvider.get(), applicationIdentifier) }

  val sessionRotatorProvider: Provider<SessionRotator> =
    RotationManagerFactory(logRepositoryProvider) { LogRotationConfig() }
}
