package data

import app.api.startupLoader
import ru.lantetix.app.MainActivity

/** Число приложений с доступным обновлением: бейдж вкладки «Обновления». */
object UpdatesState {
    var pendingCount = 0

    fun refresh(activity: MainActivity) = startupLoader(activity)
}
