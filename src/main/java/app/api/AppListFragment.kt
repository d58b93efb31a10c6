/*
 * Shows the locally stored app summaries as a vertical list, or an empty-state text when there are
 * none. The list is rebuilt from storage when the view is created and again on every resume.
 * Tapping a row asks the hosting MainActivity to open that app's detail page.
 */
package app.api

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import ru.lantetix.app.MainActivity
import ru.lantetix.app.R
import storage.AppSummaries

class AppListFragment : BaseFragment() {

    /**
     * Both views are bound in onViewCreated, and updateList relies on that having run first.
     */
    lateinit var recycler: RecyclerView
    lateinit var emptyView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?) =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recycler = view.findViewById(R.id.recycler)
        emptyView = view.findViewById(R.id.empty)
        updateList()
    }

    override fun onResume() {
        super.onResume()
        updateList()
    }

    fun updateList() {
        val apps = AppSummaries.load(requireContext())
        if (apps.isEmpty()) {
            recycler.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            recycler.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            
            // Map AppSummary to AppCard
            val cards = apps.map {
                AppCard(
                    it.slug, it.title, "", "", it.developer, false, null, null,
                    true, "", 0, 0.0, 0, it.icon, 
                    "https://apps.example/app/${it.slug}/"
                )
            }
            // A new layout manager and adapter are installed on each call, so the list always
            // reflects the latest stored summaries; outside a MainActivity the tap does nothing.
            recycler.layoutManager = LinearLayoutManager(requireContext())
            val adapter = AppAdapter { card -> (activity as? MainActivity)?.showDetail(card.slug) }
            adapter.setCards(cards)
            recycler.adapter = adapter
        }
    }
}
