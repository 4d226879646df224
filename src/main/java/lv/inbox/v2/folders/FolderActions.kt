/*
 * Shows the rename and create folder dialogs, each built around the same inflated layout, whose
 * text field is cleaned through deleteForbiddenNameChar and the shared regex. Only a
 * positive-button press passes the entered name to FolderViewModel, and rename also reports the
 * new name through onRename.
 */
package lv.inbox.v2.folders

import android.app.Activity
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import lv.inbox.mailapp.R

object FolderActions {

    /**
     * Matches any character other than letters, digits, '.', ':', '_', whitespace or '-', so
     * "a/b?" is cleaned to "ab".
     */
    val regex = "[^\\p{Alnum}.:_\\s-]".toRegex()

    fun showRenameFolderDialog(
        activity: Activity,
        model: FolderViewModel,
        fullName: String,
        onRename: (String) -> Unit
    ) {
        val builder = AlertDialog.Builder(activity)
        val folderEditText = LayoutInflater.from(activity).inflate(R.layout.folder_action_dialog, null).findViewById<EditText>(R.id.folder_name_editText)!!
        // detach from the inflated layout so it can be used as the dialog's view
        if (folderEditText.parent != null) {
            (folderEditText.parent as ViewGroup).removeView(folderEditText)
        }
        folderEditText.addTextChangedListener(object:  TextValidator(folderEditText) {
            override fun validate(view: TextView?, s: String?) {
                deleteForbiddenNameChar(folderEditText, s)
            }
        })

        // Both buttons share this listener, and only BUTTON_POSITIVE renames; the field's text is
        // read at click time.
        val listener = { _: DialogInterface, i: Int ->
            if (i == DialogInterface.BUTTON_POSITIVE) {
                model.renameFolder(activity, fullName, folderEditText.text.toString())
                onRename(folderEditText.text.toString())
            }
        }

        builder
            .setView(folderEditText)
            .setTitle(activity.resources.getString(R.string.rename_folder) + ": " + fullName)
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener)
            .show()
    }

    // removes invalid characters from new folder name while editing
    fun deleteForbiddenNameChar(
        folderEditText: EditText,
        s: String?
    ) {
        val cleaned = s?.replace(regex, "")
        // The field is only rewritten when something was removed; a null s gives a null cleaned
        // value and is left alone.
        if (cleaned != s) {
            folderEditText.setText(cleaned)
            // Moves the cursor to the end so that typing continues after the rewritten text.
            folderEditText.setSelection(folderEditText.length())
        }
    }

    fun showCreateFolderDialog(activity: Activity?, model: FolderViewModel?) {
        if (activity == null) return

        val builder = AlertDialog.Builder(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.folder_action_dialog, null)
        val folderEditText = view.findViewById<EditText>(R.id.folder_name_editText)!!
        folderEditText.addTextChangedListener(object:  TextValidator(folderEditText) {
            override fun validate(view: TextView?, s: String?) {
                deleteForbiddenNameChar(folderEditText, s)
            }
        })

        val listener = { _: DialogInterface, i: Int ->
            if (i == DialogInterface.BUTTON_POSITIVE && model != null) {
                // New folders go under INBOX, so typing "Work" creates "INBOX/Work"; a null model
                // makes OK do nothing.
                model.createFolder(activity, "INBOX/" + folderEditText.text)
            }
        }

        // Unlike rename, this uses the whole inflated layout as the dialog content.
        builder
            .setView(view)
            .setTitle(R.string.create_folder)
            .setPositiveButton(R.string.yes, listener)
            .setNegativeButton(R.string.no, listener)
            .show()
    }

}
