package lv.inbox.v2.folders.data

object FolderOps {
    private val trashDraftSent = setOf(FULL_MAILBOX_DRAFT, FULL_MAILBOX_TRASH,FULL_MAILBOX_SENT)

    fun isSpecial(fullname: String) = fullname.startsWith(SPECIAL_NS)
    /**
     * Matches short names, lowercase names and full paths alike.
     */
    fun isDefault(fullname: String) = folders[fullname] != null
    /**
     * The outbox counts as special, so it is never a user folder.
     */
    fun isUserFolder(fullname: String) = !isDefault(fullname) && !isSpecial(fullname)
    fun isTrashDraftSent(fullname: String) = trashDraftSent.contains(fullname)

    fun isOutbox(folderFullName: String) = folderFullName == FULL_MAILBOX_OUTBOX
}
