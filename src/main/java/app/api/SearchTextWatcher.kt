/*
 * Restarts the fragment's search whenever the text changes; only afterTextChanged does any work.
 */
package app.api

import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

// TextWatcher that restarts the delayed search on every change
class SearchTextWatcher(val fragment: CategoryFragment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Cancelling the previous job first leaves only the newest text's search running, and
        // launching in the view's lifecycle scope stops it with the view.
        fragment.job?.cancel()
        fragment.job = fragment.viewLifecycleOwner.lifecycleScope.launch(block = SearchTextCoroutine(fragment, s))
    }
}
