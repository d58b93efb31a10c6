package app.api

import ru.lantetix.app.MainActivity

class CardClickHandler(val owner: HomeFragment2, val kind: Int) : Function1<AppCard, Unit> {
    override fun invoke(card: AppCard) {
        when (kind) {
            0 -> (owner.activity as? MainActivity)?.showDetail(card.slug)
            else -> (owner.activity as? MainActivity)?.showDetail(card.slug)
        }
    }
}
