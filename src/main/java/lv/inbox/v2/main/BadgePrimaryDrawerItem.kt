/*
 * Extends the badgeable drawer item so a tap on its badge view goes to an optional callback, which
 * gets the tapped view and this item.
 */
package lv.inbox.v2.main

import android.view.View
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import lv.inbox.mailapp.R

open class BadgePrimaryDrawerItem : AbstractBadgeableDrawerItem<BadgePrimaryDrawerItem>() {

    var onBadgeClickListener: ((View, IDrawerItem<*>) -> Unit)? = null

    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        val drawerBadge = holder.itemView.findViewById<View>(R.id.material_drawer_badge)
        // The badge view may be missing from the layout, and a null callback makes taps do
        // nothing. Each bind replaces the earlier listener.
        drawerBadge?.setOnClickListener {
            onBadgeClickListener?.invoke(it, this)
        }
    }
}
