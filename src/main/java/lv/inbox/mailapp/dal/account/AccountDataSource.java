/*
 * Deletes every row of one account from the envelope, oplog and outbox tables through the content
 * resolver, then clears its folders through the folder repository's DAO.
 */
package lv.inbox.mailapp.dal.account;

import android.accounts.Account;
import android.content.ContentResolver;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.folders.data.FolderRepository;

public class AccountDataSource {

    /**
     * Removes everything stored locally for a removed account: envelopes, queued changes, queued
     * mail and folders.
     */
    public static void dropDataForAccount(ContentResolver contentResolver, Account account, AppConf appConf, FolderRepository folderRepository) {
        // All three deletes match the account column against the account name, bound as an
        // argument.
        String[] args = {account.name};
        contentResolver.delete(InboxContentUriResolver.getEnvelopeListUri(appConf), "account = ?", args);
        contentResolver.delete(InboxContentUriResolver.getOpLogUri(appConf), "account = ?", args);
        contentResolver.delete(InboxContentUriResolver.getOutboxUri(appConf), "account = ?", args);
        // Tells envelope list observers to reload after the deletes. The false asks for no network
        // sync.
        contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
        folderRepository.getDao().clean(account.name);
    }
}
