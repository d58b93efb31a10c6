// Stand-in for the store's HTTP API (the real server can't be had here). It serves the catalogue in
// stubs/catalogue.json on a loopback port and computes every answer from it; start() points the
// app's `store.api` setting at it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class StoreStub(catalogue: File = File("stubs/catalogue.json")) {
    private val data = JSONObject(catalogue.readText())
    val apps: List<JSONObject> = data.getJSONArray("apps").objects()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun start(): StoreStub {
        server.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        server.start()
        System.setProperty("store.api", "$base/api/v1")
        return this
    }

    fun stop() = server.stop(0)

    /** The bytes of a release's APK: what /files/ serves and what its sha256 is computed from. */
    fun apk(app: JSONObject, code: Long) = "APK ${app.getString("package_name")} $code".toByteArray()

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val parts = path.removePrefix("/api/v1/").trim('/').split("/")
        val app = apps.find { it.getString("slug") == parts.getOrNull(1) }
        val file = Regex("/files/(.+)-(\\d+)\\.apk").matchEntire(path)
        val body: Any? = when {
            file != null -> apps.find { it.getString("slug") == file.groupValues[1] }?.let { apk(it, file.groupValues[2].toLong()) }
            path == "/api/v1/home/" -> home()
            path == "/api/v1/apps/" -> JSONObject().put("results", JSONArray(search(query["q"].orEmpty(), query["category"])))
            path == "/api/v1/updates/" && ex.requestMethod == "POST" ->
                updates(JSONObject(ex.requestBody.readBytes().decodeToString()).getJSONArray("installed").objects())
            app == null || parts[0] != "apps" -> null
            parts.size == 2 -> detail(app)
            parts.size == 3 && parts[2] == "reviews" -> reviews(app)
            else -> null
        }
        val bytes = when (body) {
            is ByteArray -> body
            null -> "{\"detail\":\"Not found.\"}".toByteArray()
            else -> body.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
        ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun home(): JSONObject {
        val featured = data.getJSONObject("featured")
        val slugs = featured.getJSONArray("apps").let { a -> (0 until a.length()).map { a.getString(it) } }
        return JSONObject()
            .put("categories", JSONArray(data.getJSONArray("categories").objects().map { c ->
                JSONObject(c.toString()).put("count", apps.count { it.getString("category") == c.getString("slug") })
            }))
            .put("featured", JSONObject().put("title", featured.getString("title"))
                .put("apps", JSONArray(slugs.mapNotNull { s -> apps.find { it.getString("slug") == s }?.let { card(it) } })))
            .put("popular", JSONArray(apps.sortedByDescending { it.getInt("downloads") }.map { card(it) }))
            .put("fresh", JSONArray(apps.sortedByDescending { newest(it).getString("published_at") }.map { card(it) }))
            .put("updated", JSONArray(apps.filter { it.getJSONArray("releases").length() > 1 }
                .sortedByDescending { newest(it).getString("published_at") }.map { card(it) }))
    }

    private fun search(q: String, category: String?) = apps
        .filter { category.isNullOrEmpty() || it.getString("category") == category }
        .filter { a -> listOf("title", "short_description", "developer").any { a.getString(it).contains(q, ignoreCase = true) } }
        .map { card(it) }

    private fun detail(app: JSONObject) = card(app)
        .put("description", app.getString("description"))
        .put("screenshots", JSONArray())
        .put("releases", JSONArray(releases(app).map { r ->
            val code = r.getLong("version_code")
            JSONObject(r.toString())
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk(app, code)).joinToString("") { "%02x".format(it) })
                .put("download", "$base/files/${app.getString("slug")}-$code.apk")
        }))
        .put("similar", JSONArray(search("", app.getString("category")).filter { it.getString("slug") != app.getString("slug") }))

    private fun reviews(app: JSONObject): JSONObject {
        val list = app.getJSONArray("reviews").objects().sortedByDescending { it.getString("created_at") }
        return JSONObject()
            .put("count", list.size)
            .put("rating_avg", if (list.isEmpty()) 0.0 else list.map { it.getInt("rating") }.average())
            .put("results", JSONArray(list.map { r ->
                JSONObject(r.toString()).apply { remove("reply") }
                    .put("reply", r.optString("reply").takeIf { it.isNotEmpty() }?.let { JSONObject().put("body", it) })
            }))
    }

    private fun updates(installed: List<JSONObject>) = JSONObject().put("updates", JSONArray(installed.mapNotNull { i ->
        val app = apps.find { it.getString("package_name") == i.getString("package_name") } ?: return@mapNotNull null
        val code = i.getLong("version_code")
        val latest = newest(app)
        if (latest.getLong("version_code") <= code) return@mapNotNull null
        card(app)
            .put("installed_version_code", code)
            .put("installed_version_name", releases(app).find { it.getLong("version_code") == code }?.getString("version_name") ?: "")
            .put("latest_version_code", latest.getLong("version_code"))
            .put("latest_version_name", latest.getString("version_name"))
    }))

    private fun card(app: JSONObject): JSONObject {
        val ratings = app.getJSONArray("reviews").objects().map { it.getInt("rating") }
        val category = data.getJSONArray("categories").objects().first { it.getString("slug") == app.getString("category") }
        return JSONObject()
            .put("slug", app.getString("slug")).put("title", app.getString("title"))
            .put("package_name", app.getString("package_name")).put("developer", app.getString("developer"))
            .put("developer_verified", app.optBoolean("developer_verified"))
            .put("short_description", app.getString("short_description"))
            .put("category", category.getString("slug")).put("category_name", category.getString("name"))
            .put("downloads", app.getInt("downloads"))
            .put("rating_avg", if (ratings.isEmpty()) 0.0 else ratings.average()).put("rating_count", ratings.size)
            .put("url", "$base/app/${app.getString("slug")}/")
    }

    private fun releases(app: JSONObject) = app.getJSONArray("releases").objects().sortedByDescending { it.getLong("version_code") }

    private fun newest(app: JSONObject) = releases(app).first()

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
