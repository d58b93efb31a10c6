/*
 * Holds the home screen sections and the category list that HomeFragment binds into its views.
 */
package app.api

data class HomeFeed(
    val popular: List<AppCard>,
    val fresh: List<AppCard>,
    val updated: List<AppCard>,
    val featuredTitle: String?,
    val featured: List<AppCard>,
    val categories: ArrayList<Category>
)

data class Category(val slug: String, val name: String, val count: Int)
