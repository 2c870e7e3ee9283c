/*
 * Hand-built worker subcomponent: sets a worker's injected fields from the logger's component.
 */
package com.dorvalin.logging.di

import com.dorvalin.logging.LogUploadWorker

class WorkerSubcomponentBuilder(private val loggingComponentImpl: LoggingComponentImpl) {
  fun injectLogUploadWorker(worker: LogUploadWorker): LogUploadWorker {
    worker.logRepository = loggingComponentImpl.logRepositoryProvider.get()
    worker.logUploader = loggingComponentImpl.logUploaderProvider.get()
    worker.rotationManager = loggingComponentImpl.sessionRotatorProvider.get()
    return worker
  }
}
