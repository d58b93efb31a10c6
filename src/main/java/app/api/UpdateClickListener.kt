package app.api

import android.view.View

// OnClickListener of an adapter row: hands the card to the adapter's listener
class UpdateClickListener(val adapter: UpdatesAdapter, val kind: Int, val card: AppCard) : View.OnClickListener {
    /**
     * Each row gets its own instance, so a click always carries the card that row was bound with.
     */
    override fun onClick(v: View?) {
        adapter.listener(card)
    }
}
