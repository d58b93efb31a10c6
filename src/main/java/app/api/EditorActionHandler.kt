/*
 * Handles the keyboard's search action for CategoryFragment: it cancels the fragment's job,
 * searches the current input text and consumes the event, returning false for other actions.
 */
package app.api

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

// OnEditorActionListener for action search
class EditorActionHandler(val fragment: CategoryFragment) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            fragment.job?.cancel()
            fragment.search(fragment.input.text?.toString() ?: "")
            return true
        }
        return false
    }
}
