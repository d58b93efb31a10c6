/*
 * Drives the detail screen inside MainActivity: it checks the rendered release and reviews, store
 * links opening the detail at launch and through newIntent, and the APK install flow. Loading runs
 * on coroutines, so open pumps the main looper through Host.waitUntil. It waits until the
 * container holds an AppDetailFragment for the slug that has either loaded its detail or shown its
 * error view. The install test writes the downloaded file itself and marks the request successful
 * in Robolectric's DownloadManager shadow. It then broadcasts completion and checks that a
 * matching hash opens the installer, while a mismatch first shows a dialog.
 */
package app.api

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.lantetix.app.MainActivity
import ru.lantetix.app.R
import stubs.Host
import stubs.StoreStub

@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    private val stub = StoreStub().start()

    @After
    fun stop() = stub.stop()

    private fun open(activity: MainActivity, slug: String): AppDetailFragment {
        // The slug check matters because after showDetail the previous fragment can still sit in
        // the container until the transaction runs.
        Host.waitUntil("the detail of $slug") {
            (activity.supportFragmentManager.findFragmentById(R.id.container) as? AppDetailFragment)?.takeIf { it.arguments?.getString("slug") == slug }
                ?.let { it.detail != null || it.requireView().findViewById<View>(R.id.appdetail_error).isShown } == true
        }
        return activity.supportFragmentManager.findFragmentById(R.id.container) as AppDetailFragment
    }

    private fun show(activity: MainActivity, slug: String) = open(activity.apply { showDetail(slug) }, slug)

    private fun link(slug: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/app/$slug"))

    @Test
    fun detailShowsNewestReleaseAndReviewsOrHidesThem() {
        val activity = Host.launch().get()
        val view = show(activity, "notes").requireView()
        Host.waitUntil("the reviews") { view.findViewById<View>(R.id.reviews_section).isShown }
        val shown = Host.texts(view)
        for (text in listOf("Заметки Плюс", "Лист и Ко", "Версия 1.1", "Тёмная тема", "Заметки, списки дел и напоминания без рекламы."))
            assertTrue(text, text in shown)
        assertEquals("★ 4.5 · отзывов: 2", view.findViewById<TextView>(R.id.reviews_summary).text.toString())
        val reviews = view.findViewById<LinearLayout>(R.id.review_list)
        assertEquals(listOf("oleg", "★★★★", "2026-11-25", "Не хватает виджета"), Host.texts(reviews.getChildAt(0)))
        assertEquals("Ответ разработчика\nСпасибо, Анна!", Host.texts(reviews.getChildAt(1)).last())

        val chess = show(activity, "chess").requireView()
        Host.waitUntil("the hidden reviews") { chess.findViewById<View>(R.id.reviews_section).visibility == View.GONE }
        // An unknown slug ends on the error view, which stops open's wait through its second
        // condition.
        assertTrue(show(activity, "nope").requireView().findViewById<View>(R.id.appdetail_error).isShown)
    }

    @Test
    fun storeLinksOpenTheDetailAtLaunchAndLater() {
        val controller = Host.launch(link("chess"))
        assertEquals("Шахматы", open(controller.get(), "chess").detail!!.card.title)
        controller.newIntent(link("calc"))
        assertEquals("Калькулятор", open(controller.get(), "calc").detail!!.card.title)
        // A link to a host other than the store's yields no slug.
        assertNull(MainActivity.getSlugFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/app/calc"))))
    }

    @Test
    fun installChecksTheApkHashBeforeOpeningIt() {
        val activity = Host.launch().get()
        val fragment = show(activity, "notes")
        val release = fragment.detail!!.releases.first()
        // The real bytes are fetched from the stub so that their hash equals the release's sha256.
        val apk = URL(release.downloadUrl).readBytes()
        // Activities started so far are dropped, so nextStartedActivity only sees what the install
        // starts.
        shadowOf(activity).clearNextStartedActivities()

        fun download(bytes: ByteArray) {
            fragment.requireView().findViewById<View>(R.id.detail_install).performClick()
            val id = fragment.pendingDownloadId
            // The test looks up the enqueued request by id to learn where the fragment asked the
            // file to be saved.
            val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(id))
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            request.status = DownloadManager.STATUS_SUCCESSFUL
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            // The test expects the completion handler to reset pendingDownloadId to -1 once its
            // check is done.
            Host.waitUntil("the check") { fragment.pendingDownloadId == -1L }
        }

        download(apk)
        assertEquals(activity.getString(R.string.detail_hash_ok), ShadowToast.getTextOfLatestToast())
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)

        // These bytes hash to something other than the release's sha256.
        download("подменённый файл".toByteArray())
        // Nothing may be launched before the user confirms the dialog.
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message must show the expected hash and the received one.
        assertTrue(message, message.contains(release.sha256) && message.contains("Получено: "))
        // The positive button goes ahead with the install despite the mismatch.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil("the installer") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }
}
