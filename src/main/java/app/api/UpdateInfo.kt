/*
 * Pairs an app card with its installed and latest version codes and names.
 */
package app.api

data class UpdateInfo(
    val card: AppCard,
    val installedVersionCode: Long,
    val installedVersionName: String,
    val latestVersionCode: Long,
    val latestVersionName: String,
)
