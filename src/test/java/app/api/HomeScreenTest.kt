/*
 * Tests MainActivity's home feed against StoreStub. It covers the category chips with counts, the
 * featured block, the popular and fresh rows, opening a card's detail, the cached feed when the
 * server is down, and search within a category. home() launches the activity and waits until the
 * popular list has children, since the feed loads asynchronously.
 */
package app.api

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.lantetix.app.MainActivity
import ru.lantetix.app.R
import stubs.Host
import stubs.StoreStub

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val stub = StoreStub().start()

    @After
    fun stop() = stub.stop()

    private fun home(): MainActivity {
        val activity = Host.launch().get()
        Host.waitUntil("the feed") { activity.findViewById<LinearLayout>(R.id.popular_list).childCount > 0 }
        return activity
    }

    @Test
    fun feedShowsChipsFeaturedPopularFreshAndCardOpensDetail() {
        val activity = home()
        assertEquals(listOf("Инструменты (2)", "Игры (2)"), Host.texts(activity.findViewById<ChipGroup>(R.id.chip_group)))
        // Each featured card shows the first letter of its title, then the title and the
        // developer, under the block's title.
        assertEquals(listOf("Выбор редакции", "Ш", "Шахматы", "Гамбит", "З", "Заметки Плюс", "Лист и Ко"),
            Host.texts(activity.findViewById(R.id.cards_block)))
        val popular = activity.findViewById<LinearLayout>(R.id.popular_list)
        assertEquals(listOf("2", "К", "Калькулятор", "Счёт", "★ 3.0"), Host.texts(popular.getChildAt(1)))
        // Fresh is ordered by newest release date, which differs from the popular order.
        assertEquals(listOf("Судоку", "Шахматы", "Заметки Плюс", "Калькулятор"),
            activity.findViewById<LinearLayout>(R.id.fresh_row).children.map { it.findViewById<TextView>(R.id.name).text }.toList())
        popular.getChildAt(1).performClick()
        Host.waitUntil("the detail") { detail(activity)?.detail != null }
        assertEquals("calc", detail(activity)!!.detail!!.card.slug)
    }

    @Test
    fun downFeedFallsBackToCacheElseShowsError() {
        // The cache is evicted first, so the only cached feed is the one this launch loads.
        client.value.cache!!.evictAll()
        val activity = home()
        stub.stop()
        // With the stub stopped, a retry can only get the cached feed. It is shown with the
        // offline banner and all four popular apps.
        activity.findViewById<View>(R.id.btn_retry).performClick()
        Host.waitUntil("the offline banner") { activity.findViewById<View>(R.id.offline_banner).isShown }
        assertEquals(4, activity.findViewById<LinearLayout>(R.id.popular_list).childCount)
        client.value.cache!!.evictAll()
        // With the cache emptied as well, reselecting home has nothing to show and ends on the
        // error box.
        activity.bottomNav.selectedItemId = R.id.home
        Host.waitUntil("the error box") { activity.findViewById<View>(R.id.error_box)?.isShown == true }
    }

    @Test
    fun categoryListsItsAppsThenSearchesWithinIt() {
        val activity = home()
        // Index 1 is the games chip, "Игры (2)".
        activity.findViewById<ChipGroup>(R.id.chip_group).getChildAt(1).performClick()
        Host.waitUntil("the category") { activity.supportFragmentManager.findFragmentById(R.id.container) is CategoryFragment }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as CategoryFragment
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        Host.waitUntil("the games") { recycler.childCount == 2 }
        // The search field's hint is the category name.
        assertEquals("Игры", fragment.input.hint)
        fragment.input.setText("суд")
        Host.waitUntil("the search") { recycler.childCount == 1 }
        // Search stays within games, so "суд" finds only Судоку.
        assertEquals(listOf("С", "Судоку", "Гамбит"), Host.texts(recycler))
        fragment.input.setText("шахматы нет")
        val empty = activity.findViewById<TextView>(R.id.emptyView)
        Host.waitUntil("the empty text") { empty.isShown }
        assertEquals("Ничего не найдено", empty.text.toString())
    }

    private fun detail(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.container) as? AppDetailFragment
}
