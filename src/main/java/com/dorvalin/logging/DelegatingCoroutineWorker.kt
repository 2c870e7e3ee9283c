/*
 * Runs a WorkManager job by handing it to another worker built when this one is constructed. The
 * input data names a worker id and a class name. The id picks a factory from a process-wide
 * registry, which must be filled before WorkManager creates this worker. The factory then builds
 * the delegate from the class name, and doWork runs it.
 */
package com.dorvalin.logging

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.dorvalin.dagger.workmanager.factory.FreshworksWorkerFactory
import java.util.Collections
import java.util.LinkedHashMap
import timber.log.Timber

class DelegatingCoroutineWorker(appContext: Context, parameters: WorkerParameters) :
    CoroutineWorker(appContext, parameters) {
    companion object {
        @JvmField
        val factories: FactoryRegistry = FactoryRegistry()
    }

    // Thread-safe registry of worker factories, keyed by worker id.
    class FactoryRegistry : AbstractMutableMap<String, FreshworksWorkerFactory>() {
        /**
         * Every read and write goes through this insertion-ordered map.
         */
        val map: MutableMap<String, FreshworksWorkerFactory> = Collections.synchronizedMap(LinkedHashMap())

        override val entries: MutableSet<MutableMap.MutableEntry<String, FreshworksWorkerFactory>>
            get() = map.entries

        override fun get(key: String): FreshworksWorkerFactory? = map[key]

        override fun put(key: String, value: FreshworksWorkerFactory): FreshworksWorkerFactory? =
            map.put(key, value)
    }

    val delegate: ListenableWorker?

    init {
        val className = parameters.inputData.getString("WORKER_CLASS_NAME") ?: ""
        val workerId = parameters.inputData.getString("WORKER_ID") ?: ""
        // If no factory is registered under this id, the delegate stays null.
        val factory = factories[workerId]
        delegate = factory?.createWorker(appContext, className, parameters)
    }

    override suspend fun doWork(): Result {
        Timber.d("Delegated worker is $delegate")
        // The delegate's own result is returned only when it is a CoroutineWorker; a null or other
        // kind of delegate yields failure.
        return (delegate as? CoroutineWorker)?.doWork() ?: Result.failure()
    }
}
