/*
 * Suspend block that waits 400 ms, then runs the fragment's search with the captured text, or an
 * empty string when the text is null.
 */
package app.api

import android.text.Editable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Coroutine that searches text
class SearchTextCoroutine(
    val fragment: CategoryFragment,
    val text: Editable?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(400)
        fragment.search(text?.toString() ?: "")
    }
}
