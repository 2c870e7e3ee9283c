/*
 * Dagger factory that creates a SessionRotator from a LogRepository and a LogRotationConfig, fetching
 * both from their providers on each get() call.
 */
package com.dorvalin.logging.di

import com.dorvalin.logging.rotation.LogRotationConfig
import com.dorvalin.logging.rotation.SessionRotator
import com.dorvalin.logging.storage.LogRepository
import dagger.internal.DaggerGenerated
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.QualifierMetadata
import dagger.internal.ScopeMetadata
import javax.inject.Provider

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
class RotationManagerFactory(
  private val logRepositoryProvider: Provider<LogRepository>,
  private val configProvider: Provider<LogRotationConfig>
) : Factory<SessionRotator> {
  /**
   * A new SessionRotator is built every call, and nothing here caches it.
   */
  public override fun `get`(): SessionRotator = Preconditions.checkNotNullFromProvides(SessionRotator(logRepositoryProvider.`get`(),configProvider.`get`()))
}
