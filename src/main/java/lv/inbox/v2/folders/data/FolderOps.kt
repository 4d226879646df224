/*
 * Maps folder names to localized labels and theme icon attributes, and sorts folders into kinds by
 * their full name. Short names, lowercased short names and full paths under the INBOX and SPECIAL
 * prefixes all go into one lookup table, folders. Both translated and the isDefault checks read
 * that table. The icons map falls back to a generic folder attribute for any other key. The Folder
 * extensions and FolderOps give parallel checks: the first work on a Folder row, the second on a
 * bare full name string.
 */
@file:Suppress("DEPRECATION_ERROR")

package lv.inbox.v2.folders.data

import android.content.Context
import lv.inbox.mailapp.R

const val DEFAULT_NS = "INBOX"
const val SPECIAL_NS = "SPECIAL"

const val MAILBOX_DRAFT = "Draft"
const val MAILBOX_TRASH = "Trash"
const val MAILBOX_SENT = "Sent"
const val MAILBOX_INBOX = "INBOX"
const val MAILBOX_SPAM = "Spam"
const val MAILBOX_OUTBOX = "Outbox"
const val MAILBOX_LISTS = "Lists"
const val MAILBOX_SOCIAL = "Social"

const val FULL_MAILBOX_TRASH = "$DEFAULT_NS/trash"
const val FULL_MAILBOX_SENT = "$DEFAULT_NS/sent"
const val FULL_MAILBOX_LISTS = "$DEFAULT_NS/lists"
const val FULL_MAILBOX_SOCIAL = "$DEFAULT_NS/social"
const val FULL_MAILBOX_INBOX = DEFAULT_NS
const val FULL_MAILBOX_SPAM = "$DEFAULT_NS/spam"
const val FULL_MAILBOX_DRAFT = "$DEFAULT_NS/draft"
const val FULL_MAILBOX_OUTBOX = "$SPECIAL_NS/outbox"

/**
 * Keys cover three spellings of each known folder: the short name, its lowercase form, and the
 * full path, such as "Trash", "trash" and "INBOX/trash".
 */
@Suppress("PrivatePropertyName")
private val foldersOrig =
    mapOf(
        MAILBOX_DRAFT to R.string.drafts,
        MAILBOX_DRAFT to R.string.drafts,
        MAILBOX_INBOX to R.string.inbox,
        MAILBOX_SENT to R.string.sent,
        MAILBOX_SPAM to R.string.spam,
        MAILBOX_TRASH to R.string.trash,
        MAILBOX_OUTBOX to R.string.outbox_queue,
        MAILBOX_LISTS to R.string.lists,
        MAILBOX_SOCIAL to R.string.social,

        MAILBOX_DRAFT.toLowerCase() to R.string.drafts,
        MAILBOX_INBOX.toLowerCase() to R.string.inbox,
        MAILBOX_SENT.toLowerCase() to R.string.sent,
        MAILBOX_SPAM.toLowerCase() to R.string.spam,
        MAILBOX_TRASH.toLowerCase() to R.string.trash,
        MAILBOX_OUTBOX.toLowerCase() to R.string.outbox_queue,
        MAILBOX_LISTS.toLowerCase() to R.string.lists,
        MAILBOX_SOCIAL.toLowerCase() to R.string.social,

        FULL_MAILBOX_DRAFT to R.string.drafts,
        FULL_MAILBOX_INBOX to R.string.inbox,
        FULL_MAILBOX_SENT to R.string.sent,
        FULL_MAILBOX_SPAM to R.string.spam,
        FULL_MAILBOX_TRASH to R.string.trash,
        FULL_MAILBOX_OUTBOX to R.string.outbox_queue,

        FULL_MAILBOX_LISTS to R.string.lists,
        FULL_MAILBOX_SOCIAL to R.string.social,
        FULL_MAILBOX_LISTS.toLowerCase() to R.string.lists,
        FULL_MAILBOX_SOCIAL.toLowerCase() to R.string.social
    )

/**
 * Adds a lowercased copy of every key, so "INBOX/trash" and "inbox/trash" both map to
 * R.string.trash. Lookups stay exact, so a mixed form such as "Inbox/Trash" is not found.
 */
val folders = foldersOrig + foldersOrig.mapKeys { it.key.toLowerCase() }


/**
 * withDefault only affects getValue: icons.getValue("INBOX/work") yields R.attr.iconFolder, while
 * icons["INBOX/work"] still returns null.
 */
val icons = mapOf(
    FULL_MAILBOX_INBOX to R.attr.iconFolderInbox,
    FULL_MAILBOX_DRAFT to R.attr.iconFolderDraft,
    FULL_MAILBOX_SENT to R.attr.iconFolderSent,
    FULL_MAILBOX_SPAM to R.attr.iconFolderSpam,
    FULL_MAILBOX_TRASH to R.attr.iconFolderTrash,
    FULL_MAILBOX_OUTBOX to R.attr.iconFolderOutbox,
    FULL_MAILBOX_LISTS to R.attr.iconFolderLists,
    FULL_MAILBOX_SOCIAL to R.attr.iconFolderSocial,
).withDefault { R.attr.iconFolder }

fun Folder.isSent() = fullname == FULL_MAILBOX_SENT

/**
 * Matches any key in folders, short names included, so a fullname of plain "Sent" also counts as
 * default.
 */
fun Folder.isDefault() = folders.containsKey(fullname)

fun Folder.isWaste() = fullname == FULL_MAILBOX_TRASH || fullname == FULL_MAILBOX_SPAM
/**
 * A plain prefix test with no separator, so any fullname beginning with "SPECIAL" matches.
 */
fun Folder.isSpecial() = fullname.startsWith(SPECIAL_NS)


/**
 * Looks up the trimmed short name rather than fullname. If there is no label, it returns the
 * untrimmed name, so " Sent " gives the sent string while "Work" stays "Work".
 */
fun Folder.translated(context: Context) =
    folders[this.name.trim()]?.let {
        context.getString(it)
    } ?: name

object FolderOps {
    /**
     * Holds exact full paths only, so short names such as "Trash" are not members.
     */
    private val trashDraftSent = setOf(FULL_MAILBOX_DRAFT, FULL_MAILBOX_TRASH,FULL_MAILBOX_SENT)

    fun isSpecial(fullname: String) = fullname.startsWith(SPECIAL_NS)
    /**
     * Same test as Folder.isDefault, applied to a bare full name.
     */
    fun isDefault(fullname: String) = folders[fullname] != null
    /**
     * Anything with no label in folders and no SPECIAL prefix, such as "INBOX/work", is a user
     * folder.
     */
    fun isUserFolder(fullname: String) = !isDefault(fullname) && !isSpecial(fullname)
    fun isTrashDraftSent(fullname: String) = trashDraftSent.contains(fullname)

    fun isOutbox(folderFullName: String) = folderFullName == FULL_MAILBOX_OUTBOX
}
