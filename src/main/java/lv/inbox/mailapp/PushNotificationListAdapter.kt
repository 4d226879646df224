/*
 * Lists folders, each with a checkbox, so the user can choose which folders get push
 * notifications. getView reuses rows through a FolderHolder kept in the view's tag. Every tap on
 * the checkbox or on the row writes the checkbox's new state into selectedFolderMap. When a row is
 * bound, a recorded choice wins over the folder's pushEnabled flag, so toggles survive row
 * recycling. addAll replaces both the items and the recorded choices. getSelectedFolderList
 * returns the live map, which holds only the folders the user touched.
 */
package lv.inbox.mailapp

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderRepository

open class PushNotificationListAdapter(context: Context, private val resource: Int, private val activity: Activity) : ArrayAdapter<Folder>(context, resource) {

    var selectedFolderMap: HashMap<Folder, Boolean> = java.util.HashMap()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        val folderViewHolder: FolderHolder
        if (convertView == null) {
            val inflater = activity.layoutInflater
            convertView = inflater.inflate(resource, parent, false)
            folderViewHolder = FolderHolder().apply {
                folderChoseCheckBox = convertView.findViewById(R.id.folder_chose_checkBox)
                name = convertView.findViewById(R.id.folder_name_textView)
            }

            convertView.tag = folderViewHolder
        } else folderViewHolder = convertView.tag as FolderHolder

        // The listeners below are reattached on every bind, so a recycled row records changes
        // against the folder now at this position.
        val folder = getItem(position)!!
        folderViewHolder.name?.setText(FolderRepository.fromDBObject(folder).getName(activity))

        // Record the new checkbox state when the checkbox itself is tapped.
        folderViewHolder.folderChoseCheckBox?.setOnClickListener { selectedFolderSelection(folder, checkBoxStatus(folderViewHolder.folderChoseCheckBox!!)) }

        // Tapping the row toggles the checkbox and records the new state.
        convertView.setOnClickListener {
            // The checkbox is flipped first and then read back, so the map gets the value after
            // the toggle.
            folderViewHolder.folderChoseCheckBox?.isChecked = !checkBoxStatus(folderViewHolder.folderChoseCheckBox!!)
            selectedFolderSelection(
                folder,
                checkBoxStatus(folderViewHolder.folderChoseCheckBox!!),
            )
        }

        // Show the recorded toggle, else the folder's push setting.
        folderViewHolder.folderChoseCheckBox?.isChecked = selectedFolderMap[folder] ?: folder.pushEnabled
        return convertView
    }

    private fun checkBoxStatus(folderChoseCheckBox: CheckBox) = folderChoseCheckBox.isChecked

    private fun selectedFolderSelection(folder: Folder, selected: Boolean) {
        selectedFolderMap[folder] = selected
    }

    fun addAll(folderList: List<Folder>) {
        clear()
        // The choices are cleared together with the items, so choices made on the old list do not
        // carry over.
        selectedFolderMap.clear()
        for (folder in folderList) add(folder)
    }

    open fun getSelectedFolderList(): HashMap<Folder, Boolean> = selectedFolderMap

    class FolderHolder {

        var name: TextView? = null

        var folderChoseCheckBox: CheckBox? = null
    }

}
