/*
 * Data class for one app release: version, checksums, size, permissions, download link, and the
 * permissions added and removed with an optional previous version name.
 */
package app.api

data class ReleaseInfo(
    val versionName: String,
    val versionCode: Long,
    val changelog: String,
    val sha256: String,
    val certSha256: String,
    val fileSize: Long,
    val minSdk: Int?,
    val permissions: List<String>,
    val downloadUrl: String,
    val publishedAt: String?,
    val permissionsAdded: List<String>,
    val permissionsRemoved: List<String>,
    val prevVersionName: String?,
)
