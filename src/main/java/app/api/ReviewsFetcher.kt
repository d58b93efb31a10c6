/*
 * Loads review stats for one app and maps each entry of results into a ReviewItem. Any failure is
 * logged and gives an empty ReviewStats.
 */
package app.api

import android.util.Log
import org.json.JSONArray

suspend fun fetchReviews(appId: String): ReviewStats = try {
    val json = fetchJson("$BASE/apps/$appId/reviews/")
    val arr = json.optJSONArray("results") ?: JSONArray()
    val results = (0 until arr.length()).map { i ->
        arr.getJSONObject(i).let {
            ReviewItem(
                user = it.getString("user"),
                rating = it.getInt("rating"),
                body = it.optString("body"),
                createdAt = it.optString("created_at"),
                replyBody = it.optJSONObject("reply")?.optString("body") ?: "",
            )
        }
    }
    // When the server omits count, the number of parsed items is used, e.g. three results give 3.
    ReviewStats(count = json.optInt("count", results.size), ratingAvg = json.optDouble("rating_avg", 0.0), results = results)
} catch (e: Exception) {
    Log.w("Api", "reviewsFeed: ${e.message}")
    ReviewStats(count = 0, ratingAvg = 0.0, emptyList())
}
