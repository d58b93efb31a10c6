/*
 * Checks the user's favourite apps for updates and notifies about ones not seen before. It loads
 * favourite ids, asks UpdatesApi for their updates, compares each update time with the map stored
 * in the updates_seen preferences, notifies, then overwrites that map with the latest times. An
 * empty map counts as a first run, which only records a baseline.
 */
package ru.lantetix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import core.UpdatesApi

import data.Favorites

class UpdatePushWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        private const val PREFS_SEEN = "updates_seen"
        private const val NOTIF_ID_BASE = 6000
    }

    override suspend fun doWork(): Result {
        val c = applicationContext

        // Если избранных нет — проверять нечего
        val favIds = Favorites.loadIds(c)
        // No network call is made and stored timestamps stay unchanged.
        if (favIds.isEmpty()) return Result.success()

        val updates = try {
            UpdatesApi.update(favIds)
        } catch (e: Exception) {
            // Повторяем при ошибке, пока попыток меньше трёх
            return if (runAttemptCount < 3) Result.retry() else Result.success()
        }

        // updates_seen: id приложения -> отметка последнего обновления
        val seen = c.getSharedPreferences(PREFS_SEEN, Context.MODE_PRIVATE)
        // Keeps only numeric entries and widens Int to Long; values of other types are skipped.
        val seenMap: Map<String, Long> = seen.all
            .filter { it.value is Long || it.value is Int }
            .mapValues { (_, v) -> (v as Number).toLong() }

        val firstRun = seenMap.isEmpty()
        // An app missing from the map counts as seen at 0, so any positive update time makes it
        // new.
        val newUpdates = updates.filter { (seenMap[it.app.id] ?: 0L) < it.updatedAt }

        // notifyIdx используем как offset для уникальных notification ID
        var notifyIdx = 0
        if (!firstRun && newUpdates.isNotEmpty()) {
            val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(c, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED

            if (canNotify) {
                val nm = NotificationManagerCompat.from(c)
                ensureChannel(nm, c)
                // One PendingIntent with request code 0 is shared by every notification in this
                // run; FLAG_UPDATE_CURRENT refreshes its extras.
                val openIntent = PendingIntent.getActivity(
                    c, 0,
                    Intent(c, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("open_tab", "updates")
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // With five new updates this posts three per-app notifications and a summary for
                // the other two, using ids NOTIF_ID_BASE plus 0 to 3.
                newUpdates.take(3).forEach { u ->
                    NotificationCompat.Builder(c, "updates")
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(c.getString(R.string.app_name))
                        .setContentText(c.getString(R.string.update_notif_body, u.app.title, u.version))
                        .setStyle(NotificationCompat.BigTextStyle()
                            .bigText(c.getString(R.string.update_notif_body, u.app.title, u.version)))
                        .setAutoCancel(true)
                        .setContentIntent(openIntent)
                        .build()
                        .let { nm.notify(NOTIF_ID_BASE + notifyIdx++, it) }
                }
                if (newUpdates.size > 3) {
                    NotificationCompat.Builder(c, "updates")
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(c.getString(R.string.app_name))
                        .setContentText(c.getString(R.string.update_notif_more, newUpdates.size - 3))
                        .setAutoCancel(true)
                        .setContentIntent(openIntent)
                        .build()
                        .let { nm.notify(NOTIF_ID_BASE + notifyIdx++, it) }
                }
            }
        }

        // Запоминаем текущие отметки обновлений
        seen.edit().clear().apply()
        // The map is rebuilt only from this response, so an empty response leaves it empty and the
        // next run counts as a first run again.
        val editor = seen.edit()
        updates.forEach { editor.putLong(it.app.id, it.updatedAt) }
        editor.apply()

        return Result.success()
    }

    private fun ensureChannel(nm: NotificationManagerCompat, c: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the "updates" id the builders use; before Android O no
            // channel is needed.
            NotificationChannel(
                "updates",
                c.getString(R.string.update_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = c.getString(R.string.update_channel_desc)
                nm.createNotificationChannel(this)
            }
        }
    }
}
