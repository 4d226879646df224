/*
 * Deletes by account name first, then sets the outbox unread count for the same account to 0.
 */
package lv.inbox.v2.folders

import lv.inbox.v2.folders.data.FULL_MAILBOX_OUTBOX

/**
 * Drops every queued outbox mail of the model's account and zeroes the outbox counter.
 */
internal fun purgeOutboxCall(model: FolderViewModel) {
    model.outboxDs.deleteByAccount(model.account.name)
    model.folderSync.setUnreadsFor(model.account, FULL_MAILBOX_OUTBOX, 0)
}
