package core

import app.api.AppApi
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Последние релизы избранных приложений (для UpdatePushWorker). */
object UpdatesApi {
    data class App(val id: String, val title: String)

    data class Update(val app: App, val version: String, val updatedAt: Long)

    suspend fun update(ids: List<String>): List<Update> = ids.map { id ->
        val detail = AppApi.getAppDetail(id)
        val release = detail.releases.maxByOrNull { it.versionCode }
        Update(App(id, detail.card.title), release?.versionName ?: "", release?.publishedAt?.let { epochMillis(it) } ?: 0L)
    }

    // published_at в ISO 8601 (UTC); доли секунды и зона после секунд не читаются
    private fun epochMillis(iso: String): Long =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso)!!.time
}
