/*
 * Shows a list dialog of the account's folders, minus the source folder, which the query excludes,
 * and special folders, which are filtered here. The folders list and the ArrayAdapter are refilled
 * together on every LiveData emission, so a tapped position indexes the same folder. The choice
 * goes back to the host together with the rowIds the dialog was created with.
 */
package lv.inbox.v2.folders

import android.accounts.Account
import android.app.Application
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import javax.inject.Inject
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.R
import lv.inbox.v2.MailAppDatabase
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderRepository
import lv.inbox.v2.folders.data.isSpecial
import lv.inbox.v2.folders.data.translated

/**
 * Lets the user pick the folder to move the selected messages to: every folder of the account
 * but the one they are in. The pick goes to the host activity's FolderChooserDialogListener.
 */
@FragmentWithArgs
class MoveToDialogFragment : DialogFragment() {

    @Arg
    var account: Account? = null

    @Arg
    var rowIds: LongArray? = null

    @Arg
    var sourceFolder: String? = null

    @Inject
    lateinit var application: Application

    private var folders: List<Folder> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be read first, and this throws when account, rowIds or sourceFolder is
        // missing.
        MoveToDialogFragmentBuilder.injectArguments(this)
        MailAppApplication.getComponent(context).inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        // The fragment is the lifecycle owner, so updates stop when it is destroyed.
        MailAppDatabase.getDatabase(application).folderDao()
            .getCursorLoaderWithSkipFolder(account!!.name, sourceFolder!!)
            .observe(this) { list ->
                folders = list.filter { !it.isSpecial() }
                adapter.clear()
                adapter.addAll(folders.map { it.translated(requireContext()) })
            }
        // A host that does not implement FolderChooserDialogListener gets no callback. Tapping a
        // list item dismisses the dialog, and the cancel button only dismisses.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_folder)
            .setAdapter(adapter) { _, which ->
                (activity as? FolderChooserDialogListener)
                    ?.onFolderSelected(FolderRepository.fromDBObject(folders[which]), rowIds!!)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    interface FolderChooserDialogListener {
        fun onFolderSelected(folder: lv.inbox.mailapp.rest.model.Folder, selectedIds: LongArray)
    }
}
