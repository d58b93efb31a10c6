/*
 * Fragment that searches apps, optionally limited to a category given in its arguments, and lists
 * the results in a RecyclerView. onViewCreated wires the views and hands this fragment to an
 * editor-action handler and a text watcher, which call search. search runs searchApps on the IO
 * dispatcher inside the view's lifecycle scope, then updates the adapter, the empty message and
 * the progress bar on the main thread. The public input and job fields are read by those handlers.
 */
package app.api

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lantetix.app.R

class CategoryFragment : Fragment() {
    /**
     * Built by AdapterInit on first access, which happens when onViewCreated attaches it to the
     * recycler.
     */
    private val adapter: AppAdapter by lazy(AdapterInit(2, this))
    private lateinit var recycler: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var progress: View
    lateinit var input: TextInputEditText
    private var category: String? = null
    var job: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_category, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        input = view.findViewById<TextInputEditText>(R.id.queryInput)
        recycler = view.findViewById<RecyclerView>(R.id.recycler)
        emptyView = view.findViewById<TextView>(R.id.emptyView)
        progress = view.findViewById<View>(R.id.progressBar)
        // The category id and display name come from the arguments; a present name replaces the
        // input's hint.
        category = arguments?.getString("category")
        val categoryName = arguments?.getString("category_name")
        if (categoryName != null) input.hint = categoryName
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        recycler.itemAnimator = null
        input.setOnEditorActionListener(EditorActionHandler(this))
        input.addTextChangedListener(SearchTextWatcher(this))
        // An initial empty query runs only when arguments exist; with a category it lists that
        // category, and without one it yields an empty list.
        if (arguments != null) search("")
    }

    fun search(q: String) {
        progress.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        // Runs in the view's lifecycle scope, so the coroutine ends with the view; each call
        // starts its own coroutine.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val cat = category
                // Queries under two characters count as empty: "a" with category "games" calls
                // searchApps("", "games"), while "a" with no category fetches nothing.
                val results = if (q.length < 2) {
                    if (cat == null) listOf() else withContext(Dispatchers.IO) { searchApps("", cat) }
                } else {
                    withContext(Dispatchers.IO) { searchApps(q, cat) }
                }
                adapter.setCards(results)
                emptyView.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
                // The hint text appears only for a real query or a category; a short query with no
                // category leaves the visible empty view blank.
                emptyView.text = if (q.length >= 2 || category != null) getString(R.string.search_enter_to_find) else ""
            } catch (e: Exception) {
                adapter.setCards(listOf())
                emptyView.text = getString(R.string.load_error)
                emptyView.visibility = View.VISIBLE
            } finally {
                progress.visibility = View.GONE
            }
        }
    }
}
