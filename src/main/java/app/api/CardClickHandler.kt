/*
 * Card click callback that opens the card's slug in MainActivity's detail screen for every kind,
 * or does nothing when the owner's activity isn't a MainActivity.
 */
package app.api

import core.UpdatesFragment
import ru.lantetix.app.MainActivity

class CardClickHandler(val owner: UpdatesFragment, val kind: Int) : (AppCard) -> Unit {
    override fun invoke(card: AppCard) {
        when (kind) {
            0 -> (owner.activity as? MainActivity)?.showDetail(card.slug)
            else -> (owner.activity as? MainActivity)?.showDetail(card.slug)
        }
    }
}
