/*
 * The WorkerFactory that DelegatingCoroutineWorker asks for its delegate. It builds the upload
 * worker with the dependencies of the logger that registered it, and no other worker.
 */
package com.dorvalin.dagger.workmanager.factory

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.dorvalin.logging.LogUploadWorker
import com.dorvalin.logging.di.WorkerSubcomponentBuilder

class FreshworksWorkerFactory(
  private val workerSubcomponentBuilder: WorkerSubcomponentBuilder
) : WorkerFactory() {
  /**
   * Returns null for a class name other than LogUploadWorker's, and DelegatingCoroutineWorker then
   * fails the work.
   */
  override fun createWorker(
    appContext: Context,
    workerClassName: String,
    workerParameters: WorkerParameters
  ): ListenableWorker? =
    if (workerClassName == LogUploadWorker::class.java.name) {
      workerSubcomponentBuilder.injectLogUploadWorker(LogUploadWorker(appContext, workerParameters))
    } else {
      null
    }
}
