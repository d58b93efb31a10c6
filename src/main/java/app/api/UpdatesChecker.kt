/*
 * Posts installed package names and version codes to the updates endpoint. Each entry of the
 * returned updates array becomes an UpdateInfo that pairs the parsed card with the installed and
 * latest versions. A non-success status throws.
 */
package app.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun checkUpdates(installed: List<InstalledApp>): List<UpdateInfo> {
    // The request body is built by hand; backslashes and quotes in package names are escaped
    val body = buildString {
        append("{\"installed\":[")
        installed.forEachIndexed { i, app ->
            if (i > 0) append(",")
            append("{\"package_name\":\"")
            append(app.packageName.replace("\\", "\\\\").replace("\"", "\\\""))
            append("\",\"version_code\":")
            // The version code is written unquoted, as a JSON number.
            append(app.versionCode)
            append("}")
        }
        append("]}")
    }
    val req = Request.Builder()
        .url("$BASE/updates/")
        .header("Accept", "application/json")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    client.value.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) error("HTTP ${resp.code}")
        // A response without an updates array yields an empty list rather than an error.
        val arr = JSONObject(resp.body!!.string()).optJSONArray("updates") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                add(
                    UpdateInfo(
                        parseCard(item),
                        item.optLong("installed_version_code"),
                        item.optString("installed_version_name"),
                        item.optLong("latest_version_code"),
                        item.optString("latest_version_name"),
                    )
                )
            }
        }
    }
}
