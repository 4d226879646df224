/*
 * Binds Room Folder rows to views of itemLayout for a ListAdapter. submitList diffs each new list
 * through DIFF and rebinds only the rows that changed. Display options are fixed at construction,
 * and the selected folder is read from SelectedFolderProvider at bind time. Clicks reach the
 * single OnFolderClickListener as a rest-model Folder converted through FolderRepository.
 */
package lv.inbox.v2.folders

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import lv.inbox.mailapp.R
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderRepository
import lv.inbox.v2.folders.data.icons
import lv.inbox.v2.folders.data.translated

/**
 * Rows of folder_list_item: the folder's icon, translated name, unread count (when showUnread) and
 * a marker for folders whose push is off; the selected folder's row is activated.
 */
class FolderRecyclerViewAdapter(
    private val pushDisabled: Companion.PushDisabledVisibility,
    private val showUnread: Boolean,
    @LayoutRes private val itemLayout: Int,
    private val activity: FragmentActivity,
    private val selectedFolderProvider: SelectedFolderProvider,
    private val inflater: LayoutInflater
) : ListAdapter<Folder, FolderRecyclerViewAdapter.ViewHolder>(DIFF) {

    private var listener: OnFolderClickListener? = null

    fun setOnFolderClickListener(listener: OnFolderClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflater.inflate(itemLayout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val folder = getItem(position)
        val icon = TypedValue()
        // The folder's full name picks a theme attribute from icons, and resolveAttribute with
        // resolveRefs true follows it to a drawable; when the theme does not resolve it,
        // setImageResource is skipped.
        if (activity.theme.resolveAttribute(icons.getValue(folder.fullname), icon, true)) {
            holder.icon.setImageResource(icon.resourceId)
        }
        holder.name.text = folder.translated(activity)
        // For example, unread 5 shows "5", while 0, or showUnread false, shows an empty string.
        holder.unread.text = if (showUnread && folder.unread > 0) folder.unread.toString() else ""
        holder.pushDisabled.visibility =
            if (pushDisabled == Companion.PushDisabledVisibility.Visible && !folder.pushEnabled) View.VISIBLE else View.GONE
        // This is compared on every bind, so a new selection shows only once rows are rebound.
        holder.itemView.isActivated = folder.fullname == selectedFolderProvider.selectedFolder()
        // The conversion happens at click time; if no listener is set, the click does nothing.
        holder.itemView.setOnClickListener { v -> listener?.onItemClick(v, FolderRepository.fromDBObject(folder)) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each id must exist in itemLayout; !! makes a missing view fail when the holder is
         * created.
         */
        val icon: ImageView = view.findViewById<ImageView>(R.id.folder_icon)!!
        val name: TextView = view.findViewById<TextView>(R.id.folder_name)!!
        val unread: TextView = view.findViewById<TextView>(R.id.folder_unread)!!
        val pushDisabled: ImageView = view.findViewById<ImageView>(R.id.folder_push_disabled)!!
    }

    interface OnFolderClickListener {
        fun onItemClick(v: View, folder: lv.inbox.mailapp.rest.model.Folder)
    }

    interface SelectedFolderProvider {
        fun selectedFolder(): String?
    }

    companion object {
        enum class PushDisabledVisibility { Visible, Gone }

        private val DIFF = object : DiffUtil.ItemCallback<Folder>() {
            // Items match on account and fullname, the same pair the table's unique index uses, so
            // a row that got a new _id is still the same item. Any other difference found by
            // equals leads to a rebind.
            override fun areItemsTheSame(a: Folder, b: Folder) = a.account == b.account && a.fullname == b.fullname
            override fun areContentsTheSame(a: Folder, b: Folder) = a == b
        }
    }
}
