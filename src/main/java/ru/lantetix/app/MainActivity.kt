/*
 * Hosts one fragment container and a bottom navigation bar, turning deep links, the updates-tab
 * extra from notifications and tab taps into fragment swaps. On a fresh start it picks the first
 * screen, then refreshes UpdatesState in a coroutine and redraws the updates badge. Opening the
 * updates tab zeroes the pending count before redrawing. Every onCreate also schedules the
 * periodic UpdatePushWorker and, on Android 13 and above, asks for notification permission if it
 * is missing.
 */
package ru.lantetix.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

import app.api.AppDetailFragment
import app.api.AppListFragment
import app.api.Category
import app.api.CategoryFragment
import app.api.HomeFragment
import core.UpdatesFragment

import data.UpdatesState

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), NavigationBarView.OnItemSelectedListener {

    lateinit var bottomNav: BottomNavigationView

    companion object {
        // Достаёт slug из ссылок вида https://<host>/app/<slug>
        @JvmStatic
        fun getSlugFromIntent(intent: Intent?): String? {
            val data = intent?.data ?: return null
            if (data.host != "store.example") return null
            val segments = data.pathSegments
            return if (segments.size >= 2 && segments[0] == "app") segments[1] else null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav.setOnItemSelectedListener(this)

        // After recreation the fragment manager restores the current screen, so choosing one again
        // would replace it.
        if (savedInstanceState == null) {
            val slug = getSlugFromIntent(intent)
            when {
                slug != null -> showDetail(slug)
                intent?.getStringExtra("open_tab") == "updates" -> {
                    showFragment(UpdatesFragment())
                    UpdatesState.pendingCount = 0
                    updateUpdatesBadge()
                }
                else -> showFragment(HomeFragment())
            }
            // The coroutine belongs to the activity's lifecycle and is cancelled if the activity
            // is destroyed before the refresh ends.
            lifecycleScope.launch {
                UpdatesState.refresh(this@MainActivity)
                updateUpdatesBadge()
            }
        }

        // Планируем фоновые проверки обновлений раз в 6 часов (см. UpdatePushWorker).
        // Повторные уведомления отсекаются через updates_seen в самом воркере.
        val request = PeriodicWorkRequest.Builder(
            UpdatePushWorker::class.java,
            6, TimeUnit.HOURS
        ).build()
        // KEEP leaves an already scheduled job untouched, so running this on every onCreate does
        // not restart the six-hour cycle.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "store-update-push",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )

        // Запрашиваем разрешение на уведомления на Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // The worker checks this permission again before posting, so a refusal only stops
            // notifications.
            requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1001)
        }
    }

    /**
     * Handles links and notification taps that reach the running activity; an intent with neither
     * a slug nor the updates extra leaves the current screen as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val slug = getSlugFromIntent(intent)
        if (slug != null) {
            showDetail(slug)
        } else if (intent.getStringExtra("open_tab") == "updates") {
            showFragment(UpdatesFragment())
            UpdatesState.pendingCount = 0
            updateUpdatesBadge()
        }
    }

    /**
     * Returning true marks the tapped item as selected; any item other than updates and favorites
     * opens the home screen.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.updates) {
            showFragment(UpdatesFragment())
            UpdatesState.pendingCount = 0
            updateUpdatesBadge()
        } else if (item.itemId == R.id.favorites) {
            showFragment(AppListFragment())
        } else {
            showFragment(HomeFragment())
        }
        return true
    }

    fun updateUpdatesBadge() {
        var badge = bottomNav.getBadge(R.id.updates)
        val count = UpdatesState.pendingCount
        if (count > 0) {
            // Colour is set only when the badge is created; an existing badge just gets the new
            // number.
            if (badge == null) {
                badge = bottomNav.getOrCreateBadge(R.id.updates)
                badge.backgroundColor = 0xFFE11D48.toInt()
            }
            badge.number = count
            badge.isVisible = true
        } else {
            // A count of zero or below removes the badge entirely instead of showing 0.
            bottomNav.removeBadge(R.id.updates)
        }
    }

    /**
     * Detail and category screens are pushed onto the back stack under a name built from the slug,
     * so back returns to the previous screen.
     */
    fun showDetail(slug: String) {
        val fragment = AppDetailFragment().apply {
            arguments = Bundle().apply { putString("slug", slug) }
        }
        supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.container, fragment)
            .addToBackStack("detail:$slug")
            .commit()
    }

    fun showCategory(cat: Category) {
        val fragment = CategoryFragment().apply {
            arguments = Bundle().apply {
                putString("category", cat.slug)
                putString("category_name", cat.name)
            }
        }
        supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.container, fragment)
            .addToBackStack("category:${cat.slug}")
            .commit()
    }

    /**
     * No back stack entry, so a tab switch replaces the current screen outright.
     */
    fun showFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.container, fragment)
            .commit()
    }

}
