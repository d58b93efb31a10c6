/*
 * Fills one reused card row from an AppCard: title, developer, a rating shown only when ratings
 * exist, and either a Coil-loaded icon or the title's first letter, then binds the row's tap to
 * the callback.
 */
package app.api

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import java.util.Locale
import ru.lantetix.app.R

/** Заполняет строку view_card_row: иконка или первая буква, название, разработчик, рейтинг. */
object CardBinder {
    fun bindCard(row: View, card: AppCard, onClick: (AppCard) -> Unit) {
        val icon = row.findViewById<ImageView>(R.id.icon)
        val letter = row.findViewById<TextView>(R.id.letter)
        row.findViewById<TextView>(R.id.name).text = card.title
        row.findViewById<TextView>(R.id.dev).text = card.developer
        // A card with ratingCount 0 gets an empty string so a reused row keeps no old rating;
        // ratingAvg 3.96 shows as ★ 4.0, with the decimal separator of the default locale.
        row.findViewById<TextView>(R.id.rating).text =
            if (card.ratingCount > 0) String.format(Locale.getDefault(), "★ %.1f", card.ratingAvg) else ""
        if (card.icon != null) {
            // Both visibilities are set on every bind because a recycled row may still be in the
            // other state.
            icon.visibility = View.VISIBLE
            letter.visibility = View.GONE
            Coil.imageLoader(icon.context).enqueue(
                ImageRequest.Builder(icon.context).data(card.icon).target(icon).crossfade(true).build(),
            )
        } else {
            icon.visibility = View.GONE
            letter.visibility = View.VISIBLE
            // An empty title leaves the letter blank, since take(1) of an empty string is empty.
            letter.text = card.title.take(1).uppercase(Locale.ROOT)
        }
        row.setOnClickListener { onClick(card) }
    }
}
