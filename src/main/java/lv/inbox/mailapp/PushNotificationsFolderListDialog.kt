/*
 * Shows a dialog listing mail folders with checkable entries, applies each folder's checked state
 * to notifications, and records when the dialog was closed. showFolderNotificationDialog must run
 * first: it builds the dialog and the adapter that continueClick later reads, filling the adapter
 * once from the folders LiveData. dismiss writes the current time to shared preferences before
 * closing the dialog.
 */
package lv.inbox.mailapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.inbox.v2.folders.FolderViewModel

class PushNotificationsFolderListDialog(
        private val context: Context,
        internal var folderViewModel: FolderViewModel,
        private val viewModelStoreOwner: ViewModelStoreOwner,
        internal val activity: Activity
) {
    lateinit var continueButton: Button

    private var pushNotificationFolderListDialog: Dialog? = null

    private lateinit var pushNotificationsFolderListAdapter: PushNotificationListAdapter

    init {
        MailAppApplication.getComponent(context).inject(this)
    }

    /**
     * Folders whose full name matches one of these are filtered out before reaching the adapter.
     */
    private val excludeFolderList = listOf("INBOX/sent", "INBOX/trash",
            "SPECIAL/outbox", "INBOX/draft")


    fun showFolderNotificationDialog() {

        pushNotificationFolderListDialog = Dialog(activity, R.style.DialogTheme)

        val inflater = LayoutInflater.from(activity)
        val dialogView = inflater.inflate(R.layout.push_notification_folder_list, null)

        pushNotificationsFolderListAdapter = PushNotificationListAdapter(activity,
                R.layout.push_notification_folder_list_layout, activity)

        val progressFolders = dialogView.findViewById<ProgressBar>(R.id.progressBar)!!
        progressFolders.visibility = View.VISIBLE

        // The cast requires viewModelStoreOwner to also be a LifecycleOwner. Empty lists are
        // ignored, so the spinner stays visible until a non-empty list arrives.
        folderViewModel.folders.observe(viewModelStoreOwner as LifecycleOwner, Observer {
            if (it.isNotEmpty()) {

                pushNotificationsFolderListAdapter.addAll(it.filter {
                    !excludeFolderList.contains(it.fullname)
                })

                progressFolders.visibility = View.INVISIBLE

                // Dropping observers after the first non-empty list keeps later updates from
                // adding the folders to the adapter a second time; this removes every observer
                // registered by that owner.
                folderViewModel.folders.removeObservers(viewModelStoreOwner as LifecycleOwner)
            }
        })


        val listView = dialogView.findViewById<ListView>(R.id.folder_list)!!
        listView.adapter = pushNotificationsFolderListAdapter
        listView.setPadding(0, 0, 0, 0)


        // No click listener is set on the button here.
        continueButton = dialogView.findViewById<Button>(R.id.continue_button)!!

        pushNotificationFolderListDialog!!.setContentView(dialogView)
        pushNotificationFolderListDialog!!.show()
    }

    /**
     * Calling this before showFolderNotificationDialog throws, because the lateinit adapter is not
     * yet assigned. The selection is read on the calling thread, then each folder's flag is
     * applied on the main thread.
     */
    fun continueClick() {
        val folderList = pushNotificationsFolderListAdapter.getSelectedFolderList()


        GlobalScope.launch {

            withContext(Dispatchers.Main) {

                for ((folder, checked) in folderList) {

                    folderViewModel.enableNotificationsForRun(activity, folder.fullname, checked)

                }
            }
        }
    }

    fun dismiss() {

        // The same string serves as file name and key; the value is epoch milliseconds.
        val prefStore = context.getSharedPreferences("folder_list_notification_dialog",
                Context.MODE_PRIVATE)

        prefStore.apply {
            edit().putLong("folder_list_notification_dialog",
                    System.currentTimeMillis()).apply()
        }

        // The timestamp is still written even when no dialog was ever shown.
        pushNotificationFolderListDialog?.dismiss()
    }

}
