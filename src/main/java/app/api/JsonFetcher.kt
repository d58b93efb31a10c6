/*
 * Does a blocking GET that asks for JSON, throws on any non-2xx status and otherwise parses the
 * whole body as one JSONObject.
 */
package app.api

import okhttp3.Request
import org.json.JSONObject

suspend fun fetchJsonObject(url: String): JSONObject {
    val req = Request.Builder().url(url).header("Accept", "application/json").build()
    client.value.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) error("HTTP ${resp.code}")
        return JSONObject(resp.body!!.string())
    }
}
