package app.api

import androidx.fragment.app.Fragment
import ru.lantetix.app.MainActivity

// Lazy initializer of the fragment's adapter: a tap opens the app's detail
class AdapterInit(val kind: Int, val fragment: Fragment) : () -> AppAdapter {
    override fun invoke() = AppAdapter { card -> (fragment.activity as? MainActivity)?.showDetail(card.slug) }
}
