/*
 * Installs three catalogue packages in Robolectric's package manager, then checks the updates
 * badge and tab against StoreStub. notes at 10 and chess at 30 are expected to have newer
 * releases, while calc at 20 is not, giving a badge of 2. Opening the tab clears the badge and
 * lists both rows. After the stub stops, a failed retry must leave the loaded list visible, and a
 * row must still open the detail.
 */
package core

import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.AppDetailFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.lantetix.app.R
import stubs.Host
import stubs.StoreStub

@RunWith(RobolectricTestRunner::class)
class UpdatesScreenTest {
    private val stub = StoreStub().start()

    @After
    fun stop() = stub.stop()

    @Test
    fun badgeCountsUpdatesAndTabListsThem() {
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((name, code) in listOf("ru.example.notes" to 10L, "ru.example.calc" to 20L, "ru.example.chess" to 30L)) {
            packages.installPackage(PackageInfo().apply { packageName = name; longVersionCode = code })
        }
        val activity = Host.launch().get()
        Host.waitUntil("the badge") { activity.bottomNav.getBadge(R.id.updates)?.number == 2 }

        activity.bottomNav.selectedItemId = R.id.updates
        // Selecting the tab removes the badge at once, before the list has loaded.
        assertNull(activity.bottomNav.getBadge(R.id.updates))
        Host.waitUntil("the updates") { activity.findViewById<RecyclerView>(R.id.recycler)?.childCount == 2 }
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        assertEquals("2 обновления", activity.findViewById<TextView>(R.id.statusText).text.toString())
        // Rows are compared as a set because their order is not asserted. For chess, the installed
        // side reads "30", its version code, while notes shows the name 1.0.
        assertEquals(setOf(listOf("З", "Заметки Плюс", "Лист и Ко", "1.0 → 1.1"), listOf("Ш", "Шахматы", "Гамбит", "30 → 3.2")),
            (0 until 2).map { Host.texts(recycler.getChildAt(it)) }.toSet())

        // A refresh that fails keeps the list that was loaded
        stub.stop()
        activity.findViewById<View>(R.id.retryBtn).performClick()
        Host.waitUntil("the failed refresh") { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(View.VISIBLE, recycler.visibility)
        recycler.getChildAt(0).performClick()
        Host.waitUntil("the detail") { activity.supportFragmentManager.findFragmentById(R.id.container) is AppDetailFragment }
    }
}
