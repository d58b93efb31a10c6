/*
 * Feeds app cards to a RecyclerView: setCards swaps the list, each row inflates view_card_row, and
 * CardBinder fills it and wires the tap listener.
 */
package app.api

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import ru.lantetix.app.R

/** Список карточек приложений (view_card_row). */
class AppAdapter(val listener: (AppCard) -> Unit) : RecyclerView.Adapter<CardViewHolder>() {
    private var cards: List<AppCard> = emptyList()

    fun setCards(list: List<AppCard>) {
        cards = list
        // The whole list is replaced at once, so every visible row is redrawn, not only changed
        // ones.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = cards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_card_row, parent, false) as LinearLayout)

    override fun onBindViewHolder(h: CardViewHolder, position: Int) = CardBinder.bindCard(h.view, cards[position], listener)
}
