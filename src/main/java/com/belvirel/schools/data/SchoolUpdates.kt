/*
 * A background worker polls the school API for the stored session and posts local notifications
 * for activity notes and published communications newer than the last check. doWork loads the
 * session and the user id, then lists the schools. For each school it fetches activity, and
 * fetches communications when the bootstrap capabilities enable them. The newest timestamp seen is
 * kept in shared preferences under a user-and-school key. schedule stores the "enabled" baseline
 * and enqueues the periodic work; cancel clears notifications, work and stored timestamps
 * together.
 */
package com.belvirel.schools.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.belvirel.schools.MainActivity
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONObject

class SchoolUpdates(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    // With no stored session there is nothing to poll, so the run reports success instead of
    // asking WorkManager to retry.
    val raw = SessionVault(applicationContext).read() ?: return Result.success()
    // Returning before any timestamp is saved means items that arrive while the permission is
    // missing are still shown on a later run after it is granted.
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return Result.success()
    val api = SchoolApi(raw)
    val preferences = applicationContext.getSharedPreferences("metis-notifications", Context.MODE_PRIVATE)
    return try {
      val identity = (api.request("/v1/me") as JSONObject).getJSONObject("user").string("id")
      val schools = api.request("/v1/me/schools").items()
      val manager = applicationContext.getSystemService(NotificationManager::class.java)
      manager.createNotificationChannel(NotificationChannel("school_updates", "Novedades de la escuela", NotificationManager.IMPORTANCE_DEFAULT))
      schools.forEach { school ->
        val key = "$identity:${school.string("id")}"
        // Falls back to the "enabled" time written by schedule, then to now. A school seen for the
        // first time therefore only notifies about items created after notifications were turned
        // on, not its whole history.
        val since = preferences.getLong(key, preferences.getLong("enabled", System.currentTimeMillis()))
        val activity = api.request("/v1/schools/${school.string("id")}/activity").items()
        var newest = since
        activity.forEach { note ->
          val created = runCatching { Instant.parse(note.string("created_at")).toEpochMilli() }.getOrDefault(0L)
          if (created > since) {
            newest = max(newest, created)
            // Stop quietly if the signed-in session changed while this worker was running.
            if (SessionVault(applicationContext).read() != raw) return@doWork Result.success()
            val intent = Intent(applicationContext, MainActivity::class.java).putExtra("school_id", school.string("id")).putExtra("student_id", note.string("student_id"))
            // Request code and notification id both come from the note id hash, so the same note
            // id replaces its earlier notification. FLAG_UPDATE_CURRENT refreshes the extras of
            // the reused PendingIntent.
            val pending = PendingIntent.getActivity(applicationContext, note.string("id").hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            manager.notify(note.string("id").hashCode(), NotificationCompat.Builder(applicationContext, "school_updates").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(school.string("display_name")).setContentText("Nueva novedad de ${note.string("full_name")}").setStyle(NotificationCompat.BigTextStyle().bigText(note.string("body").take(300))).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setContentIntent(pending).setAutoCancel(true).build())
          }
        }
        // Written only after every note of the school is handled. An exception earlier leaves the
        // old timestamp, so a retry looks at the same notes again.
        preferences.edit().putLong(key, newest).apply()
        val communications = (api.request("/v1/schools/${school.string("id")}/bootstrap") as JSONObject).optJSONObject("capabilities")?.optBoolean("communications") == true
        if (communications) {
          val communicationKey = "$key:communications"
          // The ":communications" suffix gives conversations their own high-water mark, separate
          // from activity notes.
          val communicationSince = preferences.getLong(communicationKey, preferences.getLong("enabled", System.currentTimeMillis()))
          var communicationNewest = communicationSince
          api.request("/v1/schools/${school.string("id")}/communications").items().forEach { conversation ->
            val incoming = runCatching { Instant.parse(conversation.string("last_incoming_at")).toEpochMilli() }.getOrDefault(0L)
            // Example: with communicationSince 1000, a conversation with incoming 1500 but status
            // "draft" is skipped and does not advance communicationNewest.
            if (incoming <= communicationSince || conversation.string("status") != "published") return@forEach
            communicationNewest = max(communicationNewest, incoming)
            if (SessionVault(applicationContext).read() != raw) return@doWork Result.success()
            val intent = Intent(applicationContext, MainActivity::class.java)
              .putExtra("school_id", school.string("id"))
              .putExtra("student_id", conversation.string("notification_student_id"))
              .putExtra("communication_id", conversation.string("id"))
            // The id hash includes the user-and-school key, so the same conversation id under
            // different schools yields different notifications.
            val pending = PendingIntent.getActivity(applicationContext, "$key${conversation.string("id")}".hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            manager.notify("$key${conversation.string("id")}".hashCode(), NotificationCompat.Builder(applicationContext, "school_updates")
              .setSmallIcon(android.R.drawable.ic_dialog_email)
              .setContentTitle(school.string("display_name"))
              .setContentText("Nueva comunicación de la escuela")
              .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
              .setContentIntent(pending)
              .setAutoCancel(true)
              .build())
          }
          preferences.edit().putLong(communicationKey, communicationNewest).apply()
        }
      }
      Result.success()
    } catch (error: ApiFailure) {
      // 401 and 403 mean the session was refused, and retrying soon would not change that. The run
      // succeeds and waits for the next period.
      if (error.status == 401 || error.status == 403) Result.success() else Result.retry()
    } catch (exception: Exception) {
      Result.retry()
    }
  }

  companion object {
    fun schedule(context: Context, identity: String) {
      // Every call resets the baseline to now, so items from before scheduling are never announced
      // for schools without a stored timestamp.
      context.getSharedPreferences("metis-notifications", Context.MODE_PRIVATE).edit().putLong("enabled", System.currentTimeMillis()).apply()
      // The unique name is per identity, and UPDATE changes an already enqueued request under that
      // name instead of adding a second one. Fifteen minutes is WorkManager's minimum periodic
      // interval.
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "metis-schools-$identity",
        ExistingPeriodicWorkPolicy.UPDATE,
        PeriodicWorkRequestBuilder<SchoolUpdates>(15, TimeUnit.MINUTES)
          .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
          .addTag("metis-schools-updates")
          .build(),
      )
    }

    fun cancel(context: Context) {
      context.getSystemService(NotificationManager::class.java).cancelAll()
      // Cancels by the shared tag, so periodic work for every identity stops, not only the current
      // one.
      WorkManager.getInstance(context).cancelAllWorkByTag("metis-schools-updates")
      // Clearing removes "enabled" and all per-school timestamps, so a later schedule starts again
      // from a fresh baseline.
      context.getSharedPreferences("metis-notifications", Context.MODE_PRIVATE).edit().clear().apply()
    }
  }
}
