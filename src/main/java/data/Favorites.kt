/*
 * Maps stored app summaries to their slugs, keeping list order.
 */
package data

import android.content.Context
import storage.AppSummaries

/** Slug'и приложений из избранного. */
object Favorites {
    fun loadIds(context: Context): List<String> = AppSummaries.load(context).map { it.slug }
}
