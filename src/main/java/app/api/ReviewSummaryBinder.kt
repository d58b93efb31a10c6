/*
 * Extends AppDetailFragment with a suspend step that runs the review fetch on the IO dispatcher,
 * then resumes on the caller's context to touch views. Each review is inflated from review_row and
 * attached to review_list, which is cleared first.
 */
package app.api

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ru.lantetix.app.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the review summary for a product, fills the rating summary line
 * and renders up to ten reviews inline into review_list. Hides the
 * section entirely when there are no reviews.
 */
suspend fun AppDetailFragment.loadReviewSummary(productId: String) {
    val s = withContext(Dispatchers.IO) {
        fetchReviews(productId)
    }
    // The fragment's view may be gone by the time the fetch returns; in that case the result is
    // dropped without touching any view.
    val v = view ?: return
    if (s.count <= 0) {
        v.findViewById<View>(R.id.reviews_section).visibility = View.GONE
        return
    }
    v.findViewById<View>(R.id.reviews_section).visibility = View.VISIBLE
    val avg = String.format(Locale.getDefault(), "%.1f", s.ratingAvg)
    v.findViewById<TextView>(R.id.reviews_summary).text =
        "★ $avg · ${getString(R.string.reviews_count, s.count)}"

    val list = v.findViewById<LinearLayout>(R.id.review_list)
    // Clearing first keeps repeated calls from stacking duplicate rows.
    list.removeAllViews()
    s.results.take(10).forEach { r ->
        val row = layoutInflater.inflate(R.layout.review_row, list, false)
        row.findViewById<TextView>(R.id.review_user).text = r.user
        // One star character per rating point, so a rating of 4 shows four stars.
        row.findViewById<TextView>(R.id.review_stars).text = "★".repeat(r.rating)
        row.findViewById<TextView>(R.id.review_body).apply {
            if (r.body.isBlank()) visibility = View.GONE else text = r.body
        }
        // Only the first ten characters of createdAt are shown.
        row.findViewById<TextView>(R.id.review_date).text = r.createdAt.take(10)
        row.findViewById<TextView>(R.id.review_reply).apply {
            if (r.replyBody.isBlank()) visibility = View.GONE
            else {
                visibility = View.VISIBLE
                val label = getString(R.string.reviews_developer)
                val sb = SpannableStringBuilder(label)
                // Only the label is bold; the reply text appended after it stays plain because the
                // span is exclusive at both ends.
                sb.setSpan(StyleSpan(Typeface.BOLD), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.append("\n")
                sb.append(r.replyBody)
                text = sb
            }
        }
        list.addView(row)
    }
}
