package app.api

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lantetix.app.MainActivity
import util.ResultUtils
import util.Scopes

fun startupLoader(context: MainActivity) {
    context.lifecycleScope.launch {
        try {
            
            val installed = withContext(Dispatchers.IO) {
                Scopes.installedApps(context.applicationContext)
            }
            if (installed.isEmpty()) return@launch

            
            val updates = withContext(Dispatchers.IO) {
                AppApi.instance.checkUpdates(installed)
            }

            ResultUtils.updateCount = updates.size
            context.updateUpdatesBadge()
        } catch (e: Exception) {
        }
    }
}
