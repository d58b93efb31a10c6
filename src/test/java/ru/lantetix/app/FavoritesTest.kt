/*
 * Tests favourites and the update push worker against StoreStub. The first test checks that
 * launching enqueues the unique work "store-update-push" and that the favourites tab starts empty.
 * It then checks that ticking the detail checkbox adds a row that reopens the same detail. The
 * second test runs UpdatePushWorker directly. The worker must stay silent on the first runs, post
 * exactly one notification after a newer release is added to a saved app, and not repeat it. With
 * the server stopped it must ask for a retry at attempt 2 and succeed at attempt 3.
 */
package ru.lantetix.app

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.api.AppApi
import app.api.AppDetailFragment
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.AppSummaries
import stubs.Host
import stubs.StoreStub

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val stub = StoreStub().start()

    @After
    fun stop() = stub.stop()

    private fun MainActivity.detail() = supportFragmentManager.findFragmentById(R.id.container) as? AppDetailFragment

    @Test
    fun detailToggleSavesTheAppThatTheFavoritesTabLists() {
        val activity = Host.launch().get()
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("store-update-push").get().single().state)
        activity.bottomNav.selectedItemId = R.id.favorites
        Host.waitUntil("the empty list") { activity.findViewById<View>(R.id.empty)?.isShown == true }

        activity.showDetail("chess")
        Host.waitUntil("the detail") { activity.detail()?.detail != null }
        activity.findViewById<CheckBox>(R.id.detail_favorite).performClick()
        activity.bottomNav.selectedItemId = R.id.favorites
        Host.waitUntil("the saved app") { activity.findViewById<RecyclerView>(R.id.recycler)?.childCount == 1 }
        val row = activity.findViewById<RecyclerView>(R.id.recycler).getChildAt(0)
        assertEquals(listOf("Ш", "Шахматы", "Гамбит"), Host.texts(row))
        row.performClick()
        Host.waitUntil("the detail again") { activity.detail()?.detail?.card?.slug == "chess" }
    }

    @Test
    fun workerIsSilentFirstThenNotifiesNewerReleasesAndRetriesFailures() {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted so the worker may post notifications on Android 13 and later.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        fun run(attempt: Int = 0) = runBlocking {
            TestListenableWorkerBuilder.from(app, UpdatePushWorker::class.java).setRunAttemptCount(attempt).build().doWork()
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // With no favourites saved, the worker has nothing to check.
        assertEquals(Result.success(), run())
        AppSummaries.save(app, runBlocking { AppApi.getAppDetail("notes").card }, true)
        assertEquals(Result.success(), run())
        // The run right after notes is saved posts nothing, so the release present at that time
        // does not count as new.
        assertEquals(0, notifications.allNotifications.size)

        // This adds a release to the stub's in-memory catalogue. The stub builds its answers from
        // that catalogue on each request, so the next run sees 1.2.
        stub.apps.first { it.getString("slug") == "notes" }.getJSONArray("releases")
            .put(JSONObject().put("version_name", "1.2").put("version_code", 12).put("changelog", "").put("published_at", "2026-12-10T09:00:00Z"))
        assertEquals(Result.success(), run())
        val posted = notifications.allNotifications.single()
        assertEquals("Заметки Плюс: вышла версия 1.2", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the notification asks MainActivity to open the updates tab.
        assertEquals("updates", shadowOf(posted.contentIntent).savedIntent.getStringExtra("open_tab"))
        // Another run with no newer release must not post a second notification.
        assertEquals(Result.success(), run())
        assertEquals(1, notifications.allNotifications.size)

        stub.stop()
        // A failure at attempt 2 yields retry, while at attempt 3 the test only requires some
        // Success result.
        assertEquals(Result.retry(), run(2))
        assertTrue(run(3) is Result.Success)
    }
}
