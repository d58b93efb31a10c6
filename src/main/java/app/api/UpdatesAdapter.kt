/*
 * RecyclerView adapter that renders one list_item_update row per UpdateInfo from the items list it
 * reads directly. onBindViewHolder looks up the row's views each time. It fills the title, the
 * developer and the installed-to-latest version text. It then shows either the icon loaded by Coil
 * or the title's first letter. Row clicks go to an UpdateClickListener built from this adapter and
 * the row's card.
 */
package app.api

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import java.util.Locale
import ru.lantetix.app.R

class UpdatesAdapter(
    val items: ArrayList<UpdateInfo>,
    val listener: (AppCard) -> Unit,
) : RecyclerView.Adapter<CardViewHolder>() {
    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(h: CardViewHolder, position: Int) {
        val update = items[position]
        val card = update.card
        val item = h.view
        val icon = item.findViewById<ImageView>(R.id.icon)
        val letter = item.findViewById<TextView>(R.id.letter)
        val name = item.findViewById<TextView>(R.id.name)
        val dev = item.findViewById<TextView>(R.id.dev)
        val versions = item.findViewById<TextView>(R.id.urov)
        name.text = card.title
        // Installed version (its code when the name is empty) and the latest version name
        versions.text = item.context.getString(
            R.string.update_versions,
            if (update.installedVersionName.isEmpty()) update.installedVersionCode.toString() else update.installedVersionName,
            update.latestVersionName,
        )
        dev.text = card.developer
        // Color and visibility are set on every bind so a recycled row always shows the version
        // line in the standard color.
        versions.setTextColor(item.context.getColor(R.color.app_color_black))
        versions.visibility = View.VISIBLE
        // With an icon value the image loads asynchronously into the view with a crossfade, the
        // same drawable standing in while loading and on failure, and the letter view is hidden.
        if (card.icon != null) {
            icon.visibility = View.VISIBLE
            letter.visibility = View.GONE
            Coil.imageLoader(icon.context).enqueue(
                ImageRequest.Builder(icon.context)
                    .data(card.icon).target(icon).crossfade(true)
                    .placeholder(R.drawable.dow_verified_2).error(R.drawable.dow_verified_2).build(),
            )
        } else {
            icon.visibility = View.GONE
            letter.visibility = View.VISIBLE
            // Without an icon the title's first character is shown uppercased with the root
            // locale, so "maps" gives "M"; an empty title gives an empty letter.
            letter.text = card.title.take(1).uppercase(Locale.ROOT)
        }
        // The click listener and ripple background are reset on each bind, because a recycled row
        // would otherwise keep the ones from its earlier position.
        item.setOnClickListener(UpdateClickListener(this, 3, card))
        item.background = item.context.getDrawable(R.drawable.ripple_bg)
    }
    /**
     * Inflates without attaching to the parent; the cast throws unless the layout's root is a
     * LinearLayout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        return CardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_update, parent, false) as LinearLayout)
    }
}
