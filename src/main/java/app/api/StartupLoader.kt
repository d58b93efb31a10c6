/*
 * At startup, reads the installed packages and checks them for updates off the main thread, then
 * stores the pending count and refreshes the activity's badge.
 */
package app.api

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lantetix.app.MainActivity
import data.UpdatesState

fun startupLoader(context: MainActivity) {
    context.lifecycleScope.launch {
        try {
            
            val installed = withContext(Dispatchers.IO) {
                loadInstalledApps(context.applicationContext)
            }
            // With no packages found, the stored count and the badge are left unchanged.
            if (installed.isEmpty()) return@launch

            
            val updates = withContext(Dispatchers.IO) {
                checkUpdates(installed)
            }

            UpdatesState.pendingCount = updates.size
            context.updateUpdatesBadge()
        } catch (e: Exception) {
        }
    }
}
