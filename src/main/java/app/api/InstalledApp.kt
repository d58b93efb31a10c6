package app.api

data class InstalledApp(
    val packageName: String,
    val versionCode: Long
)
