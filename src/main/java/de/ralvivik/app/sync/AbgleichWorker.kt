package de.ralvivik.app.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import de.ralvivik.app.RalvivikApp
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Abgleich im Hintergrund: derselbe Abgleich wie der Knopf. */
class AbgleichWorker(context: Context, parameter: WorkerParameters) : CoroutineWorker(context, parameter) {

    override suspend fun doWork(): Result = try {
        (applicationContext as RalvivikApp).abgleich()?.holeAlles()
        Result.success()
    } catch (e: IOException) {
        Result.retry()
    }

    companion object {
        /** Plant den regelmäßigen Abgleich (einmalig je Gerät, nur mit Netz). */
        fun planen(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "abgleich",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<AbgleichWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }
}
