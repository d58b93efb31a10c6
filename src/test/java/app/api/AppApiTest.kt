/*
 * Checks the AppApi functions against a StoreStub that is started for each test and stopped after
 * it. The tests cover the home feed, app detail, search, reviews, update checks and the cached
 * home feed. Expected orders follow the stub's sorting, for example popular by downloads and fresh
 * by newest publish date. Failure paths are reached by stopping the stub partway through a test.
 */
package app.api

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StoreStub

@RunWith(RobolectricTestRunner::class)
class AppApiTest {
    /**
     * JUnit builds a new instance per test method, so each test gets a fresh stub on its own port,
     * with store.api pointed at it.
     */
    private val stub = StoreStub().start()

    @After
    fun stop() = stub.stop()

    @Test
    fun homeHasCategoryCountsAndSections() = runBlocking {
        val home = AppApi.getHome()
        assertEquals(listOf(Category("tools", "Инструменты", 2), Category("games", "Игры", 2)), home.categories)
        assertEquals("Выбор редакции", home.featuredTitle)
        assertEquals(listOf("chess", "notes"), home.featured.map { it.slug })
        assertEquals(listOf("chess", "calc", "notes", "sudoku"), home.popular.map { it.slug })
        assertEquals(listOf("sudoku", "chess", "notes", "calc"), home.fresh.map { it.slug })
        assertEquals(listOf("chess", "notes"), home.updated.map { it.slug })
    }

    @Test
    fun detailHasReleasesAndUnknownSlugFails() = runBlocking {
        val detail = AppApi.getAppDetail("notes")
        assertEquals("Заметки Плюс", detail.card.title)
        assertTrue(detail.description.startsWith("Заметки, списки дел"))
        val newest = detail.releases.first()
        assertEquals(listOf("1.1", 11L, "Тёмная тема"), listOf(newest.versionName, newest.versionCode, newest.changelog))
        assertEquals(64, newest.sha256.length)
        assertEquals("${stub.base}/files/notes-11.apk", newest.downloadUrl)
        // The stub answers an unknown slug with 404, and the test expects getAppDetail to turn
        // that into IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { AppApi.getAppDetail("nope") } }
        Unit
    }

    @Test
    fun searchMatchesTextWithinCategory() = runBlocking {
        // An empty query matches every app, so only the category filters.
        assertEquals(listOf("chess", "sudoku"), searchApps("", "games").map { it.slug })
        assertEquals(listOf("calc"), searchApps("кальк", null).map { it.slug })
        assertEquals(emptyList<String>(), searchApps("шахматы", "tools").map { it.slug })
    }

    @Test
    fun reviewsHaveCountAverageRepliesAndAreEmptyOnFailure() = runBlocking {
        val stats = fetchReviews("notes")
        assertEquals(2, stats.count)
        assertEquals(4.5, stats.ratingAvg, 0.001)
        assertEquals(listOf("oleg" to "", "anna" to "Спасибо, Анна!"), stats.results.map { it.user to it.replyBody })
        stub.stop()
        // With the server down, fetchReviews is expected to return empty stats rather than throw.
        assertEquals(ReviewStats(0, 0.0, emptyList()), fetchReviews("notes"))
    }

    @Test
    fun updatesListOnlyNewerVersions() = runBlocking {
        // x.y is not in the catalogue and calc is already at its latest code, so only notes should
        // be listed.
        val updates = checkUpdates(listOf(InstalledApp("ru.example.notes", 10), InstalledApp("ru.example.calc", 20), InstalledApp("x.y", 1)))
        assertEquals(listOf("notes"), updates.map { it.card.slug })
        assertEquals(UpdateInfo(updates[0].card, 10, "1.0", 11, "1.1"), updates[0])
    }

    @Test
    fun homeCacheServesLastFeedOnceServerIsDown() = runBlocking {
        // The HTTP cache is evicted so the first fetchHomeCache finds nothing. getHome then fills
        // the cache, and the same feed is read back after the server stops.
        client.value.cache!!.evictAll()
        assertNull(fetchHomeCache())
        val home = AppApi.getHome()
        stub.stop()
        assertEquals(home, fetchHomeCache())
    }
}
