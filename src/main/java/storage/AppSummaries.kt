/*
 * Keeps the favourite apps as one JSON array string under "apps" in the private "favorites"
 * preferences. load parses that array into AppSummary items. save rewrites the whole array: it
 * drops the card's slug, then appends the card again when saved is true. As a result a slug
 * appears at most once, and re-saving an app moves it to the end.
 */
package storage

import android.content.Context
import app.api.AppCard
import org.json.JSONArray
import org.json.JSONObject

data class AppSummary(val slug: String, val title: String, val developer: String, val icon: String?)

/** Избранное: сохранённые карточки приложений (SharedPreferences, JSON-массив). */
object AppSummaries {
    private const val PREFS = "favorites"
    private const val KEY = "apps"

    fun load(context: Context): List<AppSummary> {
        val arr = JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: "[]")
        return (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let {
                // developer and icon are read with optString, so missing values give empty
                // strings, and an empty icon becomes null.
                AppSummary(it.getString("slug"), it.getString("title"), it.optString("developer"), it.optString("icon").takeIf { s -> s.isNotEmpty() })
            }
        }
    }

    /** Добавляет приложение в избранное (saved) или убирает его оттуда. */
    fun save(context: Context, card: AppCard, saved: Boolean) {
        val arr = JSONArray()
        load(context).filter { it.slug != card.slug }.forEach {
            arr.put(JSONObject().put("slug", it.slug).put("title", it.title).put("developer", it.developer).put("icon", it.icon))
        }
        if (saved) arr.put(JSONObject().put("slug", card.slug).put("title", card.title).put("developer", card.developer).put("icon", card.icon))
        // apply() writes to disk in the background, but a load right after already sees the new
        // value in memory.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
