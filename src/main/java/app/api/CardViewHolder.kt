/*
 * Keeps the inflated card row so CardBinder can refill it.
 */
package app.api

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class CardViewHolder(val view: LinearLayout) : RecyclerView.ViewHolder(view)
