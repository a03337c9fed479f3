/*
 * Schedules a periodic check and, on each run, compares the feed tab's entries with the ids stored
 * from the last run. The ids live in Preferences under KEY_SEEN, and every run with entries
 * replaces them. Only ids absent from the stored set are announced, in one notification listing
 * their titles.
 */
package xyz.pridatra.esp.anime.job

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import unnamed.AnimeListApi
import unnamed.Logger
import unnamed.MovieListFragment
import unnamed.Preferences
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.home.MainActivity
import java.util.concurrent.TimeUnit

/**
 * Every twelve hours, with a network, looks at the feed tab's movie list and notifies the user of
 * the entries it has not seen before. The first look only remembers what is there.
 */
class PushNewMovieJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob is called on the main thread, so the network fetch runs on its own thread.
        Thread {
            try {
                checkNewMovies(applicationContext)
            } catch (e: Exception) {
                Logger.log(e)
            }
            // Reached after success or a logged failure alike. false asks for no retry, so the
            // next attempt is the next period.
            jobFinished(params, false)
        }.start()
        // true tells the system the job is still running until jobFinished is called.
        return true
    }

    /**
     * true asks the system to reschedule a job it stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        /**
         * Also used as the notification id, so a new notification replaces the previous one.
         */
        private const val JOB_ID = 7001
        private const val CHANNEL_ID = "new_anime"
        private const val KEY_SEEN = "new_movie_job_seen"

        /**
         * Schedules the job unless it is already scheduled; force replaces a scheduled one.
         */
        fun schedule(context: Context, force: Boolean) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // With force false, an existing schedule is kept as it is; with force true, scheduling
            // the same id replaces it.
            if (!force && scheduler.allPendingJobs.any { it.id == JOB_ID }) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, PushNewMovieJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(12))
                .build()
            scheduler.schedule(job)
        }

        fun checkNewMovies(context: Context) {
            val entries = AnimeListApi.fetch(MovieListFragment.listUrl())
            // An empty list leaves the stored ids untouched, so a failed or empty fetch does not
            // reset what was seen.
            if (entries.isEmpty()) return
            val seen = Preferences.prefs.getStringSet(KEY_SEEN, null)
            // The stored set becomes exactly the current ids. An id that leaves the feed is
            // forgotten and is announced again if it returns.
            Preferences.prefs.edit().putStringSet(KEY_SEEN, entries.map { it.id }.toSet()).apply()
            // On the first run seen is null, so nothing is fresh. With seen {a, b} and entries [b,
            // c], fresh is [c] and {b, c} is stored.
            val fresh = entries.filter { seen != null && it.id !in seen }
            if (fresh.isNotEmpty()) notify(context, fresh.joinToString(", ") { it.title })
        }

        private fun notify(context: Context, text: String) {
            // Channels exist only from Android O on. Creating the same id again on every run is
            // allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, context.getString(R.string.new_anime_channel), NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            // A tap opens MainActivity; setAutoCancel removes the notification when it is tapped.
            val intent = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.avatar)
                .setContentTitle(context.getString(R.string.new_anime_title))
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()
            try {
                NotificationManagerCompat.from(context).notify(JOB_ID, notification)
            } catch (e: SecurityException) {
                // Notifications not allowed: nothing to show.
            }
        }
    }
}
