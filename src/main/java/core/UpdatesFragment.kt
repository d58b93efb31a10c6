/*
 * Shows the updates available for installed apps. On view creation, pull-to-refresh or retry,
 * loadData hides all content, reads the installed apps and sends them to checkUpdates on the IO
 * dispatcher. It then refills the shared items list and refreshes the activity badge. updateViews
 * chooses between the empty state and the list. On failure, earlier items stay shown if there are
 * any, otherwise the error box appears.
 */
package core

import android.os.Bundle
import app.api.UpdatesAdapter
import app.api.CardClickHandler
import app.api.UpdateInfo
import app.api.checkUpdates
import app.api.loadInstalledApps
import data.UpdatesState
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lantetix.app.MainActivity
import ru.lantetix.app.R

class UpdatesFragment : Fragment() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recycler: RecyclerView
    private lateinit var progress: View
    private lateinit var emptyBox: View
    private lateinit var errorBox: View
    private lateinit var statusText: TextView

    /**
     * This list is shared by reference with every UpdatesAdapter made here. loadData clears and
     * refills it only after checkUpdates succeeds.
     */
    private val items = ArrayList<UpdateInfo>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_updates, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        recycler = view.findViewById(R.id.recycler)
        progress = view.findViewById(R.id.progress)
        emptyBox = view.findViewById(R.id.emptyBox)
        errorBox = view.findViewById(R.id.errorBox)
        statusText = view.findViewById(R.id.statusText)

        recycler.layoutManager = LinearLayoutManager(requireContext())
        // An adapter is attached before the first load. updateViews later swaps in a fresh adapter
        // over the same list.
        recycler.adapter = UpdatesAdapter(items, CardClickHandler(this, 0))

        swipeRefresh.setOnRefreshListener { loadData() }
        view.findViewById<TextView>(R.id.retryBtn).setOnClickListener { loadData() }

        loadData()
    }

    private fun loadData() {
        progress.isVisible = true
        errorBox.isGone = true
        emptyBox.isGone = true
        recycler.isGone = true
        // The progress view takes over from the swipe indicator, so the pull spinner stops at
        // once.
        swipeRefresh.isRefreshing = false
        statusText.setText(R.string.loading)

        // The coroutine is tied to the view lifecycle, so it is cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val apps    = withContext(Dispatchers.IO) { loadInstalledApps(requireContext().applicationContext) }
                val updates = withContext(Dispatchers.IO) { checkUpdates(apps) }
                items.clear()
                items.addAll(updates)
                (activity as? MainActivity)?.let {
                    UpdatesState.pendingCount = updates.size
                    it.updateUpdatesBadge()
                }
                updateViews()
            } catch (e: Exception) {
                statusText.text = ""
                progress.isGone = true
                // Items are untouched on failure, so earlier results are shown again. With none,
                // the retry box is shown.
                if (items.isEmpty()) errorBox.isVisible = true else recycler.isVisible = true
            }
        }
    }

    private fun updateViews() {
        progress.isGone  = true
        errorBox.isGone  = true
        if (items.isEmpty()) {
            recycler.isGone  = true
            emptyBox.isVisible = true
            statusText.text  = ""
        } else {
            emptyBox.isGone = true
            // The plural form is picked by count, e.g. 1 versus 5, and the count is also passed as
            // the format argument.
            statusText.text = resources.getQuantityString(
                R.plurals.updates_count, items.size, items.size
            )
            recycler.isVisible = true
            recycler.adapter = UpdatesAdapter(items, CardClickHandler(this, 0))
        }
    }
}
