/*
 * Shows a settings screen for one mail folder of one account. It picks a preference layout by
 * folder kind, links each preference to an action on FolderViewModel, and keeps the notification
 * switch in step with the observed folder list. The account and folder name are fragment
 * arguments, injected at the start of onCreatePreferences before anything reads them. Every action
 * runs through withContext, and purge and delete must first be confirmed through confirmAction.
 * The host activity learns of renames and deletions through OnFolderChanged, if it implements it.
 */
package lv.inbox.v2.folders.settings

import android.accounts.Account
import android.app.Activity
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.R
import lv.inbox.v2.folders.FolderActions
import lv.inbox.v2.folders.FolderViewModel
import lv.inbox.v2.folders.data.FolderOps
import timber.log.Timber

@FragmentWithArgs
class SelectedFolderPreferences : PreferenceFragmentCompat() {

    // injected account
    @Arg
    var account: Account? = null

    // injected folder name
    @Arg
    var folderName: String? = null

    private val log = Timber.tag("SelectedFolderPreferences")
    private var notificationsEnabled: SwitchPreferenceCompat? = null
    private var renameFolder: Preference? = null
    private var folderResync: Preference? = null
    private var markAllAsRead: Preference? = null
    private var purgeAllMessages: Preference? = null
    private var deleteFolder: Preference? = null

    /**
     * Lazy, so the first read fixes the value and a null is kept too: it stays null if account is
     * null or no activity is attached at that moment. The first read is in onCreatePreferences,
     * after the arguments are injected.
     */
    val model: FolderViewModel? by lazy {
        account?.let { acc ->
            activity?.application?.let { app ->
                ViewModelProviders.of(this, FolderViewModel.Factory(app, acc)).get(FolderViewModel::class.java)
            }
        }
    }

    private val exceptionHandler = CoroutineExceptionHandler { _, e -> log.e("Error", e) }

    override fun onDestroy() {
        super.onDestroy()
        // Puts the activity title back when this screen is destroyed.
        activity?.setTitle(R.string.select_folder)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must come first: account and folderName are null until this runs, and the layout choice
        // and the first read of model depend on them.
        SelectedFolderPreferencesBuilder.injectArguments(this)
        MailAppApplication.getComponent(context).inject(this)

        // Branch order matters: a name that matches more than one test gets the first match. If
        // folderName is null, no layout is inflated.
        folderName?.let { folderName ->
            when {
                FolderOps.isTrashDraftSent(folderName) -> setPreferencesFromResource(R.xml.folder_preferences_trash_draft_sent, rootKey)
                FolderOps.isSpecial(folderName) -> setPreferencesFromResource(R.xml.folder_preferences_outbox, rootKey)
                FolderOps.isDefault(folderName) -> setPreferencesFromResource(R.xml.folder_preferences_default, rootKey)
                else -> setPreferencesFromResource(R.xml.folder_preferences_user, rootKey)
            }
        }

        // Each layout may lack some keys, so every preference field may be null and is used only
        // through safe calls.
        notificationsEnabled = findPreference("notification_enabled")
        notificationsEnabled?.setOnPreferenceChangeListener { _, b ->

            log.d("notificationsEnabled?.setOnPreferenceChangeListener " + b)

            // Only a Boolean value reaches the model. Any other value is ignored, yet the listener
            // below still returns true, so the switch keeps the change.
            withContext { activity, folderName, model ->
                (b as? Boolean)?.let { newState -> model.enableNotificationsForRun(activity, folderName, newState) }
            }

            true
        }

        // The folder is matched by full name. If it is missing from the list, or pushEnabled is
        // null, the switch shows as checked.
        model?.folders?.observe(this, Observer { folders ->
            val folder = folders.find { it.fullname == folderName }
            notificationsEnabled?.isChecked = folder?.pushEnabled ?: true
            log.d("Folder ${folder?.fullname} s notifications enabled " + folder?.pushEnabled)
        })

        renameFolder = findPreference("rename_folder")
        renameFolder?.setOnPreferenceClickListener {

            // The rename dialog calls back with the new name, and the host is told both the old
            // and the new name.
            withContext { activity, folderName, model ->
                FolderActions.showRenameFolderDialog(activity, model, folderName) { newName ->
                    (activity as? OnFolderChanged)?.onFolderRenamed(folderName, newName)
                }
            }

            log.d("XXX rename_folder " + folderName)
            true
        }

        folderResync = findPreference("folder_resync")
        folderResync?.setOnPreferenceClickListener {

            withContext { activity, folderName, model ->

                lifecycleScope.launch(exceptionHandler) {
                    log.d("folder resync for " + folderName)
                    model.folderResync(activity, folderName)

                    AlertDialog.Builder(activity).apply {
                        setTitle(R.string.Resync)
                        setMessage(R.string.resync_might_take_some_time)
                        setNeutralButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                        }
                    }.show()

                }
            }

            true
        }

        markAllAsRead = findPreference("mark_all_as_read")
        markAllAsRead?.setOnPreferenceClickListener {
            log.d("mark all as read for " + folderName)

            // Needs the account as well as the context; if account is null, nothing happens.
            withContext { _, folderName, model ->
                account?.let {
                    model.markAllAsRead(it, folderName)
                }
            }

            true
        }

        purgeAllMessages = findPreference("purge_all_messages")
        purgeAllMessages?.setOnPreferenceClickListener {
            log.d("purge all messages for " + folderName)

            withContext { activity, folderName, model ->

                confirmAction(R.string.confirm_purge_all, activity) {
                    lifecycleScope.launch(exceptionHandler) {
                        log.d("Purging all messages in "+folderName)

                        // The screen is left only after the purge result is awaited. If the await
                        // throws, onBackPressed is skipped and the error is only logged.
                        model.purgeFolder(activity, folderName).await()
                        activity.onBackPressed()
                    }

                }
            }

            true
        }

        deleteFolder = findPreference("delete_folder")
        deleteFolder?.setOnPreferenceClickListener {

            withContext { activity, folderName, model ->

                confirmAction(R.string.confirm_delete_folder, activity) {
                    log.d("deleting folder: $folderName")

                    // Null when the host activity does not implement OnFolderChanged; the deletion
                    // then still happens, with no notification.
                    val listener: OnFolderChanged? = activity as? OnFolderChanged

                    lifecycleScope.launch(exceptionHandler) {
                        model.deleteFolder(activity, folderName).await()
                        // The host is told before the screen is popped, so it can react while this
                        // fragment is still on the back stack.
                        listener?.onDeleted(folderName)
                        activity.onBackPressed()
                    }

                }
            }
            true
        }
    }

    /**
     * Does nothing, without any error, unless activity, model and folderName are all non-null at
     * call time.
     */
    fun withContext(function: (Activity, String, FolderViewModel) -> Unit) {
        activity?.let { activity ->
            model?.let { model ->
                folderName?.let { folderName ->
                    function(
                        activity,
                        folderName,
                        model
                    )
                }
            }
        }
    }

    /**
     * function runs only when the positive button is pressed. The negative button or any other
     * dismissal leaves everything unchanged.
     */
    fun confirmAction(@StringRes messageRes: Int, activity: Activity, function: () -> Unit) {
        AlertDialog.Builder(activity).apply {
            setTitle(R.string.confirmation)
            setMessage(messageRes)
            setPositiveButton(R.string.yes) { _, _ -> function() }
            setNegativeButton(R.string.no) { dialog, _ ->
                dialog.dismiss()
            }
        }.show()
    }

    /**
     * Optional callbacks for the host activity; each one is invoked only if the activity
     * implements this interface.
     */
    interface OnFolderChanged {
        fun onDeleted(folderName: String)
        fun onFolderRenamed(oldName: String, newName: String)
    }


}
