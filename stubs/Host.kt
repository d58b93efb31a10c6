// The Android host's part under Robolectric, shared by the start runner and the tests:
// launch MainActivity (with WorkManager set up, as its initializer would), run the main looper until
// the screen shows what is awaited, and read the texts it shows.
package stubs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.lantetix.app.MainActivity

object Host {
    /** Starts MainActivity from [intent], or from the launcher's intent. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        return Robolectric.buildActivity(MainActivity::class.java, intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }

    fun waitUntil(what: String, ready: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ready()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** The texts of the visible TextViews under [v], in screen order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
