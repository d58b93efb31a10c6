/*
 * Reads the home feed only from OkHttp's local cache and parses it with parseHome. Any exception
 * is logged and turned into null.
 */
package app.api

import android.util.Log
import okhttp3.CacheControl
import okhttp3.Request
import org.json.JSONObject

/** Returns cached home feed, or null if no cache available (no network call). */
suspend fun fetchHomeCache(): HomeFeed? {
    try {
        val req = Request.Builder()
            .url("$BASE/home/")
            .header("Accept", "application/json")
            .cacheControl(CacheControl.FORCE_CACHE)
            .build()
        client.value.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return parseHome(JSONObject(resp.body!!.string()))
        }
    } catch (e: Exception) {
        Log.w("Api", "homeFromCache: ${e.message}")
        return null
    }
}
