/*
 * Builds a search URL with the query and an optional category, both URL-encoded, and parses the
 * results array into app cards.
 */
package app.api

import org.json.JSONArray
import java.net.URLEncoder

typealias AppList = List<AppCard>

suspend fun searchApps(query: String, category: String?): AppList {
    val url = buildString {
        append("$BASE/apps/?q=")
        append(URLEncoder.encode(query, "UTF-8"))
        // A null or empty category leaves the filter out entirely.
        if (!category.isNullOrEmpty()) {
            append("&category=")
            append(URLEncoder.encode(category, "UTF-8"))
        }
    }
    return parseCards(fetchJson(url).optJSONArray("results") ?: JSONArray())
}
