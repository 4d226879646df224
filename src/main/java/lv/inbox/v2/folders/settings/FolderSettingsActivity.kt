/*
 * Hosts the folder settings screen for one account, taken from the launching intent, and swaps one
 * container between a folder list and the preferences of a chosen folder. The list fragment
 * reports a choice through onFolderSelected, which pushes the preferences fragment onto the back
 * stack. The preferences fragment reports renames and deletions, and each of these sets a flag.
 * The back callback first pops that stack, then either finishes or restarts the main screen when
 * the flag is set. The view model is built lazily from the account, so the account has to be read
 * in onCreate before the model is first used.
 */
package lv.inbox.v2.folders.settings

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import javax.inject.Inject
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.R
import lv.inbox.mailapp.activity.main.MainActivity
import lv.inbox.mailapp.rest.model.Folder
import lv.inbox.mailapp.util.Prefs
import lv.inbox.v2.applyTheme
import lv.inbox.v2.folders.FolderActions
import lv.inbox.v2.folders.FolderViewModel
import timber.log.Timber

class FolderSettingsActivity : AppCompatActivity(), FolderSettingsListFragment.OnFolderSelectedListener, SelectedFolderPreferences.OnFolderChanged {
    private val log = Timber.tag("FolderSettingsActivity")

    /**
     * Null when the intent has no Account extra, and then neither fragment is shown and the view
     * model stays null.
     */
    private var account: Account? = null

    @Inject lateinit var prefs: Prefs

    /**
     * Set by both renames and deletions and never cleared, so any such change during this visit
     * causes the restart on leaving.
     */
    private var folderHasBeenRenamed = false

    /**
     * Lazy, so the first access fixes the value: reading it before onCreate assigns the account
     * would keep null for the life of the activity.
     */
    private val model: FolderViewModel? by lazy {
        account?.let {
            ViewModelProviders
                .of(this, FolderViewModel.Factory(application, it))
                .get(FolderViewModel::class.java)
        }
    }

    override fun onFolderSelected(folder: Folder) {
        showFolderPreferences(folder)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come before applyTheme, which reads the lateinit prefs.
        MailAppApplication.getComponent(this).inject(this)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        applyTheme(prefs.theme)
        setContentView(R.layout.activity_folder_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(true)

        // getExtra gives null both when the extra is absent and when it is not an Account.
        account = getExtra(ARG_ACCOUNT)

        showFolderList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.folder_settings_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.menu_create_folder -> {
            FolderActions.showCreateFolderDialog(this, model)
            true
        }
        else -> {
            log.d("Unhandled menu click")
            super.onOptionsItemSelected(item)
        }
    }

    private fun showFolderList() {
        setTitle(R.string.select_folder)
        account?.let {
            // Replaced without a back stack entry, so this list is the bottom state from which
            // back leaves the activity.
            val fragment = FolderSettingsListFragmentBuilder.newFolderSettingsListFragment(it)
            supportFragmentManager.beginTransaction().replace(R.id.folder_settings_fragment, fragment).commit()
        }
    }

    private fun showFolderPreferences(folder: Folder) {
        account?.let { acc ->
            title = folder.getName(this)

            val preferences = SelectedFolderPreferencesBuilder.newSelectedFolderPreferences(acc, folder.fullname)

            // Added to the back stack so that the back callback pops to the list instead of
            // leaving.
            supportFragmentManager.beginTransaction().replace(R.id.folder_settings_fragment, preferences).addToBackStack(null).commit()
        }
    }

    override fun onDeleted(folder: String) {
        folderHasBeenRenamed = true
    }

    override fun onFolderRenamed(oldName: String, newName: String) {
        folderHasBeenRenamed = true
    }

    // After a folder was renamed or deleted, the main screen is restarted in a fresh task
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // From the preferences of one folder, back returns to the folder list.
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
                return
            }
            if (folderHasBeenRenamed) {
                val intent = Intent(this@FolderSettingsActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                finish()
            }
        }
    }

    companion object {
        val ARG_ACCOUNT = "account"

        /**
         * The as? cast returns null instead of throwing when the stored extra has another type.
         */
        inline fun <reified T : Any> Activity.getExtra(extra: String): T? {
            return intent.extras?.get(extra) as? T
        }

        fun newIntent(context: Context, user: Account): Intent {
            val intent = Intent(context, FolderSettingsActivity::class.java)
            // Account is Parcelable, so it is stored as the extra that onCreate reads back under
            // the same key.
            intent.putExtra(ARG_ACCOUNT, user)
            return intent
        }
    }
}
