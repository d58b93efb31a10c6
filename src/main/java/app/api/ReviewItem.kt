/*
 * Data classes for one user review, and for a review count, average rating and list.
 */
package app.api

data class ReviewItem(
    val user: String,
    val rating: Int,
    val body: String,
    val createdAt: String,
    val replyBody: String,
)

data class ReviewStats(val count: Int, val ratingAvg: Double, val results: List<ReviewItem>)
