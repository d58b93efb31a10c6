// The app's start under Robolectric, which stands in for the Android host (not a test: run it with
// `mvn -B test -Dtest=AppStart`). Starts the store stand-in, points `store.api` at it, launches
// MainActivity from the launcher intent as Android would, waits for the feed and prints the screen.
package stubs

import android.widget.LinearLayout
import com.google.android.material.chip.ChipGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.lantetix.app.R

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val stub = StoreStub().start()
        val activity = Host.launch().get()
        Host.waitUntil("the home feed") { activity.findViewById<LinearLayout>(R.id.popular_list)?.childCount ?: 0 > 0 }
        println("== ${activity.getString(R.string.app_name)}: store.api = ${System.getProperty("store.api")}")
        val chips = Host.texts(activity.findViewById<ChipGroup>(R.id.chip_group))
        println("Категории: " + chips.joinToString(" | "))
        Host.texts(activity.findViewById(R.id.container)).drop(chips.size).forEach { println("  $it") }
        println("Нижняя панель: " + Host.texts(activity.findViewById(R.id.bottom_nav)).joinToString(" | "))
        stub.stop()
    }
}
