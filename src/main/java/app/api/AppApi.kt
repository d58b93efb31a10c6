/*
 * Fetches the store's JSON over HTTP and maps it into model objects for the home feed and for an
 * app's detail page. Each AppApi call builds a URL from BASE and passes it to fetchJson. fetchJson
 * runs fetchJsonObject on the IO dispatcher, and the resulting JSONObject goes to parseHome, or to
 * the inline release parsing plus parseCard and parseCards. A missing optional array becomes an
 * empty list, but a missing required key read with a get method throws JSONException and fails the
 * whole call. client is built lazily, on first access.
 */
package app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/** Адрес API: настройка store.api (системное свойство JVM). */
internal val BASE: String get() = System.getProperty("store.api") ?: "https://store.example/api/v1"

/** java.io.tmpdir на Android — кэш-каталог приложения; там лежит последний ответ главной. */
internal val client = lazy {
    // The cache lives in "http-cache" under java.io.tmpdir and is capped at 10 shl 20 = 10,485,760
    // bytes. The builder runs only on the first client.value read.
    OkHttpClient.Builder().cache(Cache(File(System.getProperty("java.io.tmpdir"), "http-cache"), 10L shl 20)).build()
}

/** Минимальный клиент API магаза: главная и карточка приложения. */
object AppApi {
    suspend fun getHome(): HomeFeed {
        return parseHome(fetchJson("$BASE/home/"))
    }

    suspend fun getAppDetail(slug: String): AppDetail {
        // slug is inserted into the path as-is, so "foo" gives BASE + "/apps/foo/".
        val o = fetchJson("$BASE/apps/$slug/")
        val releases = ArrayList<ReleaseInfo>()
        // Without a "releases" array the list stays empty instead of failing.
        o.optJSONArray("releases")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                // version_name, version_code and download are required. A min_sdk of 0 or an
                // absent one becomes null, and empty published_at or prev_version_name strings
                // become null.
                releases += ReleaseInfo(
                    versionName = r.getString("version_name"),
                    versionCode = r.getLong("version_code"),
                    changelog = r.optString("changelog"),
                    sha256 = r.optString("sha256"),
                    certSha256 = r.optString("cert_sha256"),
                    fileSize = r.optLong("file_size"),
                    minSdk = r.optInt("min_sdk", 0).takeIf { it > 0 },
                    permissions = stringsOf(r.optJSONArray("permissions")),
                    downloadUrl = r.getString("download"),
                    publishedAt = r.optString("published_at").takeIf { it.isNotEmpty() },
                    permissionsAdded = stringsOf(r.optJSONArray("permissions_added")),
                    permissionsRemoved = stringsOf(r.optJSONArray("permissions_removed")),
                    prevVersionName = r.optString("prev_version_name").takeIf { it.isNotEmpty() },
                )
            }
        }
        return AppDetail(
            card = parseCard(o),
            description = o.optString("description"),
            screenshots = stringsOf(o.optJSONArray("screenshots")),
            releases = releases,
            similar = parseCards(o.optJSONArray("similar") ?: JSONArray()),
        )
    }

    /**
     * A null array gives an empty list, otherwise the elements are kept in array order.
     */
    private fun stringsOf(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) add(arr.getString(i))
        }
    }
}

/**
 * withContext moves the fetch onto Dispatchers.IO, so a caller on the main dispatcher suspends
 * rather than blocks.
 */
internal suspend fun fetchJson(url: String): JSONObject = withContext(Dispatchers.IO) { fetchJsonObject(url) }

internal fun parseHome(o: JSONObject): HomeFeed {
    // featured is optional; when it is absent, featuredTitle is null and featured is an empty
    // list.
    val featured = o.optJSONObject("featured")
    val cats = ArrayList<Category>()
    o.optJSONArray("categories")?.let { arr ->
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            // slug and name are required and throw if missing, while a missing count reads as 0.
            cats += Category(c.getString("slug"), c.getString("name"), c.optInt("count"))
        }
    }
    return HomeFeed(
        featuredTitle = featured?.optString("title").takeIf { !it.isNullOrEmpty() },
        featured = featured?.let { parseCards(it.optJSONArray("apps") ?: JSONArray()) } ?: emptyList(),
        popular = parseCards(o.optJSONArray("popular") ?: JSONArray()),
        fresh = parseCards(o.optJSONArray("fresh") ?: JSONArray()),
        updated = parseCards(o.optJSONArray("updated") ?: JSONArray()),
        categories = cats,
    )
}

/**
 * Every element must be a JSON object, because getJSONObject throws otherwise and aborts the whole
 * list.
 */
internal fun parseCards(arr: JSONArray): List<AppCard> = buildList {
    for (i in 0 until arr.length()) add(parseCard(arr.getJSONObject(i)))
}

/**
 * Only slug and title are required. developer_verified defaults to false, is_free to true and the
 * numbers to 0. Empty category, category_name and icon become null, while other missing strings
 * stay "".
 */
internal fun parseCard(o: JSONObject) = AppCard(
    slug = o.getString("slug"),
    title = o.getString("title"),
    packageName = o.optString("package_name"),
    shortDescription = o.optString("short_description"),
    developer = o.optString("developer"),
    developerVerified = o.optBoolean("developer_verified", false),
    categorySlug = o.optString("category").takeIf { it.isNotEmpty() },
    categoryName = o.optString("category_name").takeIf { it.isNotEmpty() },
    isFree = o.optBoolean("is_free", true),
    ageRating = o.optString("age_rating"),
    downloads = o.optInt("downloads", 0),
    ratingAvg = o.optDouble("rating_avg", 0.0),
    ratingCount = o.optInt("rating_count", 0),
    icon = o.optString("icon").takeIf { it.isNotEmpty() },
    url = o.optString("url"),
)
