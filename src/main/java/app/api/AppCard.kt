/*
 * Holds one app's summary as filled by parseCard; the nullable fields are the ones the parser sets
 * to null for empty JSON strings.
 */
package app.api

data class AppCard(
    val slug: String,
    val title: String,
    val packageName: String,
    val shortDescription: String,
    val developer: String,
    val developerVerified: Boolean,
    val categorySlug: String?,
    val categoryName: String?,
    val isFree: Boolean,
    val ageRating: String,
    val downloads: Int,
    val ratingAvg: Double,
    val ratingCount: Int,
    val icon: String?,
    val url: String,
)
