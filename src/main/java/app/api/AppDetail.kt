package app.api

/** Детальная карточка приложения. */
data class AppDetail(
    val card: AppCard,
    val description: String,
    val screenshots: List<String>,
    val releases: List<ReleaseInfo>,
    val similar: List<AppCard>,
)
