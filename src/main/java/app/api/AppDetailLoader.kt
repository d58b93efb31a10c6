/*
 * Fetches app detail into the fragment's detail field and binds it; any failure swaps the progress
 * view for the error view.
 */
package app.api

import android.view.View
import ru.lantetix.app.R

suspend fun AppDetailFragment.loadAppDetail(appId: String, root: View) {
    try {
        detail = AppApi.getAppDetail(appId)
        bindDetail(detail!!)
    } catch (_: Exception) {
        root.findViewById<View>(R.id.appdetail_progress).visibility = View.GONE
        root.findViewById<View>(R.id.appdetail_error).visibility = View.VISIBLE
    }
}
