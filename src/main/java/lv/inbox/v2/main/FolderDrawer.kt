/*
 * Builds and drives the drawer with the MaterialDrawer slider and account header. The constructor
 * adds one profile per account plus the add-account and logout entries, marks the given account
 * active, and wires the click listeners, which route taps to the callbacks through onProfile and
 * onItem. onFolderList fills the folder items and can be called again to rebuild them. onRecents
 * sets the badges on the profiles, and onProfileImagePicked swaps in a new avatar. The current
 * field holds the folder whose item is highlighted after each rebuild.
 */
package lv.inbox.v2.main

import android.accounts.Account
import android.accounts.AccountManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IProfile
import com.mikepenz.materialdrawer.model.interfaces.badgeText
import com.mikepenz.materialdrawer.model.interfaces.descriptionText
import com.mikepenz.materialdrawer.model.interfaces.iconDrawable
import com.mikepenz.materialdrawer.model.interfaces.iconRes
import com.mikepenz.materialdrawer.model.interfaces.nameRes
import com.mikepenz.materialdrawer.model.interfaces.nameText
import com.mikepenz.materialdrawer.util.setItems
import com.mikepenz.materialdrawer.widget.AccountHeaderView
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import java.io.File
import lv.inbox.android.avatar.LetterTileProvider
import lv.inbox.mailapp.R
import lv.inbox.mailapp.sync.MailSyncRequester
import lv.inbox.mailapp.util.AppConf
import lv.inbox.mailapp.util.Prefs
import lv.inbox.v2.folders.data.FULL_MAILBOX_INBOX
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.isSpecial
import lv.inbox.v2.folders.data.icons
import lv.inbox.v2.folders.data.translated
import lv.inbox.v2.rest.UserDataApiService

/**
 * The navigation drawer of the mailbox screen: an account header with a profile per account (add
 * account and log out below them), the account's folders with their unread counts, and the folder
 * settings and settings items. Each tap is handed to the given callback; a callback that returns
 * false lets the slider close the drawer.
 */
class FolderDrawer(
    savedInstanceState: Bundle?,
    private val am: AccountManager,
    private val prefs: Prefs,
    private val letterTileProvider: LetterTileProvider,
    private val drawerLayout: DrawerLayout,
    private val slider: MaterialDrawerSliderView,
    private val activity: AppCompatActivity,
    private val account: Account,
    private val selectedFolder: String?,
    private val accounts: Array<Account>,
    private val onFolderClick: (View?, Folder, Boolean) -> Boolean,
    private val onFolderLongClick: (View?, Folder) -> Boolean,
    private val onAddAccount: () -> Boolean,
    private val onProfileSelected: (Account) -> Boolean,
    private val onLogout: (Account) -> Boolean,
    private val onFolderSettings: (Account) -> Boolean,
    private val onPreferences: (Account) -> Boolean,
    private val onPickImage: (Account, Any?) -> Boolean
) {
    private val header = AccountHeaderView(activity)
    /**
     * Falls back to the inbox when no folder was selected. Taps update it, so a rebuilt list keeps
     * the last folder highlighted.
     */
    private var current = selectedFolder ?: FULL_MAILBOX_INBOX
    /**
     * Identifiers count up from PROFILE_ID in account order, so the third account gets 102. Each
     * profile keeps its Account in tag, which onProfile, onRecents and onProfileImagePicked read
     * back.
     */
    private val profiles = accounts.mapIndexed { i, acc ->
        ProfileDrawerItem().apply {
            identifier = PROFILE_ID + i
            nameText = acc.name
            descriptionText = acc.name
            tag = acc
            iconDrawable = avatar(acc)
        }
    }

    init {
        header.attachToSliderView(slider)
        header.addProfiles(*profiles.toTypedArray(),
            ProfileSettingDrawerItem().apply { identifier = ID_ADD_ACCOUNT; nameRes = R.string.add_account },
            ProfileSettingDrawerItem().apply { identifier = ID_LOGOUT; nameRes = R.string.logout })
        // The active profile is found by its Account tag. The false keeps the header listener from
        // being called, so no account switch is fired.
        profiles.firstOrNull { it.tag == account }?.let { header.setActiveProfile(it, false) }
        header.withSavedInstance(savedInstanceState)
        // The header's current flag is passed on so that onProfile can ignore taps on the profile
        // that is already active.
        header.onAccountHeaderListener = { _, profile, current -> onProfile(profile, current) }
        // Only a tap on the active profile's image starts an image pick. It always runs for this
        // drawer's account with no extra data; other taps return false without calling the
        // callback.
        header.onAccountHeaderProfileImageListener = { _, _, current -> current && onPickImage(account, null) }

        slider.onDrawerItemClickListener = { v, item, _ -> onItem(v, item) }
        // Long presses on items without a Folder tag, such as the two settings entries, return
        // false.
        slider.onDrawerItemLongClickListener = { v, item, _ ->
            (item.tag as? Folder)?.let { onFolderLongClick(v, it) } ?: false
        }
    }

    /**
     * The two settings entries are matched by identifier. Any other profile switches accounts only
     * when it carries an Account that is neither the active profile nor this drawer's account;
     * otherwise false is returned.
     */
    private fun onProfile(profile: IProfile, current: Boolean): Boolean = when (profile.identifier) {
        ID_ADD_ACCOUNT -> onAddAccount()
        ID_LOGOUT -> onLogout(account)
        else -> {
            val acc = (profile as? ProfileDrawerItem)?.tag as? Account
            if (acc == null || current || acc == account) false else onProfileSelected(acc)
        }
    }

    /**
     * Taps on folders for which isSpecial is true are still passed on but do not move current, so
     * the highlight after the next rebuild stays on the last other folder. The false marks an item
     * tap, as opposed to a badge tap.
     */
    private fun onItem(v: View?, item: IDrawerItem<*>): Boolean = when (item.identifier) {
        ID_FOLDER_SETTINGS -> onFolderSettings(account)
        ID_SETTINGS -> onPreferences(account)
        else -> (item.tag as? Folder)?.let {
            if (!it.isSpecial()) current = it.fullname
            onFolderClick(v, it, false)
        } ?: false
    }

    /**
     * Shows the account's folders, each with its unread count; tapping the count opens the folder
     * filtered to unread messages.
     */
    fun onFolderList(folders: List<Folder>) {
        // Each identifier is derived from the full name, so setSelection can find the current
        // folder again after every rebuild.
        val items = folders.map { folder ->
            BadgePrimaryDrawerItem().apply {
                identifier = folderId(folder.fullname)
                nameText = folder.translated(activity)
                // icons.getValue throws when the full name has no entry in the map. An attribute
                // the theme cannot resolve gives an icon id of 0.
                iconRes = attrDrawable(icons.getValue(folder.fullname))
                // A count of zero leaves the item without a badge rather than showing 0.
                if (folder.unread > 0) badgeText = folder.unread.toString()
                tag = folder
                // Unlike an item tap, a badge tap always moves current, whatever the folder. It
                // also closes the drawers itself when the callback returns false.
                onBadgeClickListener = { v, _ ->
                    current = folder.fullname
                    if (!onFolderClick(v, folder, true)) drawerLayout.closeDrawers()
                }
            }
        }
        // The two settings entries follow a divider and cannot be selected, so tapping them leaves
        // the folder highlight in place.
        slider.setItems(*items.toTypedArray(), DividerDrawerItem(),
            PrimaryDrawerItem().apply { identifier = ID_FOLDER_SETTINGS; nameRes = R.string.folder_settings; isSelectable = false },
            PrimaryDrawerItem().apply { identifier = ID_SETTINGS; nameRes = R.string.settings; isSelectable = false })
        // The false keeps the selection from firing the item click listener again.
        slider.setSelection(folderId(current), false)
    }

    /**
     * Puts each account's count of recent messages on its profile.
     */
    fun onRecents(recents: Map<String, Long>) {
        // Accounts missing from the map count as 0, which clears any earlier badge through the
        // empty text.
        profiles.forEach { profile ->
            val recent = recents[(profile.tag as Account).name] ?: 0L
            profile.badgeText = if (recent > 0) recent.toString() else ""
            header.updateProfile(profile)
        }
    }

    /**
     * Makes the picked image the account's avatar: it is copied to the account's avatar file,
     * marked for upload, and a folder-list sync (which runs the user data sync) is requested.
     */
    fun onProfileImagePicked(path: String, account: Account?) {
        // A null account means this drawer's own account.
        val acc = account ?: this.account
        val target = UserDataApiService.Companion.UserData.avatarFile(activity, acc)
        // overwrite replaces an earlier avatar file. If the source file is missing, copyTo throws
        // before the account is marked.
        File(path).copyTo(target, overwrite = true)
        // The flag is stored as the string "true", because AccountManager user data only holds
        // strings.
        am.setUserData(acc, UserDataApiService.KEY_AVATAR_DIRTY, "true")
        profiles.firstOrNull { it.tag == acc }?.let {
            it.iconDrawable = avatar(acc)
            header.updateProfile(it)
        }
        MailSyncRequester().requestFolderListSync(acc, AppConf.get(activity).contentAuthority, true, activity)
    }

    /**
     * A letter tile built from the account name is used both when no avatar file exists and when
     * decoding returns null.
     */
    private fun avatar(acc: Account) = UserDataApiService.Companion.UserData.avatarFile(activity, acc).let { file ->
        if (file.exists()) {
            BitmapFactory.decodeFile(file.toString(), imageSizeOption(file.length()))
                ?.let { BitmapDrawable(activity.resources, it) }
        } else null
    } ?: letterTileProvider.getLetterTile(acc.name, acc.name)

    /**
     * Returns 0 when the theme does not resolve the attribute.
     */
    private fun attrDrawable(attr: Int): Int {
        val value = TypedValue()
        return if (activity.theme.resolveAttribute(attr, value, true)) value.resourceId else 0
    }

    companion object {
        private const val ID_ADD_ACCOUNT = 10L
        private const val ID_LOGOUT = 11L
        private const val ID_FOLDER_SETTINGS = 20L
        private const val ID_SETTINGS = 21L
        private const val PROFILE_ID = 100L

        /**
         * Masking with 0xffffffff turns the signed hash into a value from 0 to 4294967295, and
         * adding 1000 keeps folder ids above the fixed and profile ids. For example, a hash of -1
         * becomes 4294967295 + 1000 = 4294968295.
         */
        private fun folderId(fullname: String) = (fullname.hashCode().toLong() and 0xffffffffL) + 1000L

        /**
         * Decoding options that scale an image file down to about half a megabyte of pixels.
         */
        fun imageSizeOption(fileLength: Long): BitmapFactory.Options = BitmapFactory.Options().apply {
            // The scale is set by file size, not by pixel count. A 1,800,000-byte file gives
            // 1800000 / 500000 = 3, and highestOneBit(3) = 2, so every second pixel in each
            // direction is kept. Any file under 1,000,000 bytes gives 1 and decodes at full size.
            inSampleSize = Integer.highestOneBit((fileLength / 500_000L).toInt().coerceAtLeast(1))
        }
    }
}
