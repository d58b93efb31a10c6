/*
 * Loads the home feed from AppApi and fills the screen's sections: category chips, a featured card
 * row, a ranked popular list and a fresh list. loadFeed starts a coroutine bound to the view
 * lifecycle. bindFeed clears and rebuilds every section, so calling it again replaces content
 * rather than appending to it. When the request fails, a cached feed is bound and the offline
 * banner is shown; without a cache, the error box appears only if nothing was shown before.
 * Pull-to-refresh and the retry button both go through loadFeed.
 */
package app.api

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import base.BaseFragment
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lantetix.app.MainActivity
import ru.lantetix.app.R

class HomeFragment : BaseFragment() {

    /**
     * All views are looked up in onViewCreated before the first loadFeed call, and loadFeed and
     * bindFeed assume they are set.
     */
    lateinit var swipe: SwipeRefreshLayout
    lateinit var chips: ChipGroup
    lateinit var cardsRow: LinearLayout
    lateinit var cardsBlock: View
    lateinit var cardsTitle: TextView
    lateinit var popularList: LinearLayout
    lateinit var freshRow: LinearLayout
    lateinit var freshBlock: View
    lateinit var progress: View
    lateinit var errorBox: LinearLayout
    lateinit var offlineBanner: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?) =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipe = view.findViewById(R.id.swipe_refresh)
        chips = view.findViewById(R.id.chip_group)
        cardsRow = view.findViewById(R.id.cards_row)
        cardsBlock = view.findViewById(R.id.cards_block)
        cardsTitle = view.findViewById(R.id.cards_title)
        popularList = view.findViewById(R.id.popular_list)
        freshRow = view.findViewById(R.id.fresh_row)
        freshBlock = view.findViewById(R.id.fresh_block)
        progress = view.findViewById(R.id.progress)
        errorBox = view.findViewById(R.id.error_box)
        offlineBanner = view.findViewById(R.id.offline_banner)

        swipe.setOnRefreshListener { loadFeed() }
        view.findViewById<TextView>(R.id.btn_retry).setOnClickListener { loadFeed() }

        loadFeed()
    }

    fun loadFeed() {
        progress.visibility = View.VISIBLE
        errorBox.visibility = View.GONE
        // The swipe spinner is dismissed right away, and the separate progress view is shown until
        // binding finishes or the fallback path completes.
        swipe.isRefreshing = false

        // Tied to viewLifecycleOwner, so the request is cancelled when the view is destroyed and
        // never touches views that are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val home = AppApi.getHome()
                bindFeed(home)
            } catch (e: Exception) {
                // Fall back to the cached feed when the network request fails
                val cached = withContext(Dispatchers.IO) { fetchHomeCache() }
                if (cached != null) {
                    bindFeed(cached)
                    // Set after bindFeed, because bindFeed hides the banner on every call.
                    offlineBanner.visibility = View.VISIBLE
                } else if (popularList.childCount == 0) {
                    errorBox.visibility = View.VISIBLE
                    offlineBanner.visibility = View.GONE
                }
                progress.visibility = View.GONE
            }
        }
    }

    private fun bindFeed(home: HomeFeed) {
        progress.visibility = View.GONE
        offlineBanner.visibility = View.GONE

        // Chips are rebuilt from scratch, and each one captures its own Category for its click
        // handler.
        chips.removeAllViews()
        for (cat in home.categories) {
            val chip = layoutInflater.inflate(R.layout.view_chip_category, chips, false) as Chip
            chip.text = getString(R.string.category_chip_fmt, cat.name, cat.count)
            chip.setOnClickListener { (activity as? MainActivity)?.showCategory(cat) }
            chips.addView(chip)
        }

        if (home.featured.isEmpty()) {
            cardsBlock.visibility = View.GONE
        } else {
            cardsBlock.visibility = View.VISIBLE
            cardsTitle.text = home.featuredTitle ?: getString(R.string.home_featured_title)
            cardsRow.removeAllViews()
            // At most ten featured cards are shown, in feed order; a null featuredTitle falls back
            // to the default title string.
            for (card in home.featured.take(10)) {
                val row = layoutInflater.inflate(R.layout.view_card_home, cardsRow, false)
                val icon = row.findViewById<ImageView>(R.id.card_icon)
                val letter = row.findViewById<TextView>(R.id.card_letter)
                row.findViewById<TextView>(R.id.card_title).text = card.title
                row.findViewById<TextView>(R.id.card_dev).text = card.developer
                val url = card.icon
                if (url != null) {
                    icon.visibility = View.VISIBLE
                    letter.visibility = View.GONE
                    val req = ImageRequest.Builder(icon.context)
                        .data(url)
                        .target(icon)
                        .crossfade(true)
                        .build()
                    Coil.imageLoader(icon.context).enqueue(req)
                } else {
                    // Without an icon URL, a letter badge is shown instead: a title "maps" gives
                    // "M", and an empty title leaves the badge blank.
                    icon.visibility = View.GONE
                    letter.visibility = View.VISIBLE
                    letter.text = card.title.take(1).uppercase()
                }
                row.setOnClickListener { openApp(card) }
                cardsRow.addView(row)
            }
        }

        popularList.removeAllViews()
        // Shows up to six popular apps, ranked 1 to 6 as the zero-based index from withIndex plus
        // one.
        for ((i, card) in home.popular.take(6).withIndex()) {
            val row = layoutInflater.inflate(R.layout.view_card_row, popularList, false)
            row.findViewById<TextView>(R.id.rank).apply {
                text = (i + 1).toString()
                visibility = View.VISIBLE
            }
            CardBinder.bindCard(row, card) { clicked -> openApp(clicked) }
            popularList.addView(row)
        }

        // The row is cleared before the emptiness check, so stale rows from a previous bind never
        // remain behind a hidden block.
        freshRow.removeAllViews()
        if (home.fresh.isEmpty()) {
            freshBlock.visibility = View.GONE
        } else {
            freshBlock.visibility = View.VISIBLE
            for (card in home.fresh.take(6)) {
                val row = layoutInflater.inflate(R.layout.view_card_row, freshRow, false)
                CardBinder.bindCard(row, card) { clicked -> openApp(clicked) }
                freshRow.addView(row)
            }
        }
    }

    /**
     * Navigation is delegated to MainActivity; when the fragment is hosted elsewhere, the cast
     * yields null and the tap is ignored.
     */
    fun openApp(card: AppCard) {
        (activity as? MainActivity)?.showDetail(card.slug)
    }

}
