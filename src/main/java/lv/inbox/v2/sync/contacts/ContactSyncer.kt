/*
 * Keeps an account's contacts in step between a local address book and a remote contact service.
 * performSync holds a lock file whose modification time stores its expiry. It runs an initial sync
 * when no seq id is stored, or an incremental sync otherwise. The initial sync applies a
 * downloaded snapshot one record at a time, saving an offset so an interrupted run can resume. If
 * that snapshot holds no contacts, it imports contacts from other device accounts, then pushes
 * local changes. The incremental sync pushes local changes, then applies the server's change
 * stream from the stored seq id, which lives in AccountManager user data.
 */
package lv.inbox.v2.sync.contacts

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.TargetApi
import android.content.Context
import android.content.SyncResult
import android.os.Build
import android.os.RemoteException
import android.provider.ContactsContract

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.ByteArrayInputStream
import java.io.File
import java.util.Arrays

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import lv.inbox.mailapp.dal.profile.AccountProfile
import lv.inbox.mailapp.sync.contacts.LocalAddressBook
import lv.inbox.mailapp.sync.contacts.LocalStorageException
import lv.inbox.mailapp.sync.contacts.entity.Contact
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup
import lv.inbox.mailapp.sync.contacts.entity.Seq
import lv.inbox.mailapp.sync.contacts.response.entity.SyncResponse
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.rest.ContactApiService
import lv.inbox.v2.rest.ProfileApiService
import lv.inbox.v2.rest.UserAuthentication

import retrofit2.HttpException

import alravik.Record
import alravik.offset.FileOffset
import alravik.reader.FileReader
import alravik.reader.ReaderIterator
import alravik.writer.FileWriter

import timber.log.Timber

import kotlin.math.roundToInt

class ContactSyncer(
        val addressBook: LocalAddressBook,
        val context: Context,
        val account: Account,
        val am: AccountManager,
        val appConf: AppConf,
        val contactApiService: ContactApiService,
        val contactApiServiceForAttachDownload: ContactApiService,
        val profileApiService: ProfileApiService,
        val addressBookFactory: LocalAddressBook.Factory,
        val result: SyncResult?
) {

    /**
     * Set by cancel and read by throwIfCancelled at the start of each item in the per-item loops,
     * so a cancel takes effect before the next item, not in the middle of a request.
     */
    var cancelled = false

    val log = Timber.tag("lv.inbox.v2.ContactSyncer")
    /**
     * Added to the current time and stored as the lock file's modification time. A lock file left
     * behind by a crashed run therefore blocks new runs for at most an hour.
     */
    val lockTtl = 60 * 60 * 1000 // 1 hour
    /**
     * This and the two files below are named per account, so syncs of different accounts never
     * share a lock, snapshot or offset.
     */
    val lockFile = File(context.cacheDir, "contact_sync_lock_" + account.name)
    /**
     * Holds the downloaded snapshot, one record per server line, so it can be read back starting
     * from a saved offset.
     */
    val snapshotFile = File(context.cacheDir, "contact_snapshot_" + account.name)
    /**
     * Stores the position of the last applied snapshot record; it is deleted together with the
     * snapshot once the whole snapshot has been applied.
     */
    val offsetFile = File(context.cacheDir, "contact_snapshot_offset_" + account.name)

    /**
     * Copies contacts from every device account not of this app's account type into this account's
     * address book. A null entry is added last, so importFrom also calls findByAccount with null.
     */
    @Throws(LocalStorageException::class)
    fun importAddressBookContacts() {
        // This local AccountManager shadows the am property; only this lookup uses it.
        val am = AccountManager.get(context)

        val contactAccounts = am.accounts.also {
            log.d("ALL Accounts: " + Arrays.toString(it))
        }.filter { it.type != appConf.accountType }.toMutableList<Account?>().also {
            it.add(null)
        }.toTypedArray().also {
            log.d("Importing from: " + Arrays.toString(it))
        }
        importFrom(contactAccounts, null)
    }

    suspend fun localDownloadSyncSaveSnapshotAndSaveSeqId(): Int {
        val gson = Gson()
        val parser = JsonParser()
        // A file from an interrupted run is reused as is, and only the offset file decides where
        // processing restarts. The download goes to a temporary file that takes the snapshot's
        // name only once complete, so a broken download is fetched again.
        if (!snapshotFile.exists()) {
            val partFile = File(snapshotFile.path + ".tmp")
            partFile.delete()
            contactApiService.snapshotStream(true).charStream().buffered().use { bufferedReader ->
                log.d("Writing snapshotStream to ${snapshotFile}")
                val lines = bufferedReader.lineSequence()
                val writer = FileWriter(partFile)
                lines.forEach {
                    writer.write(Record.toByteBuffer(Record.wrap(it.toByteArray(Charsets.UTF_8))))
                }
                writer.flush()
                writer.close()
                log.d("Finished Writing snapshotStream to ${snapshotFile}")
            }
            partFile.renameTo(snapshotFile)
        }
        // The cursor's current position is where the previous run of the loop below last
        // committed, so reading continues after the last applied record.
        val cursor = FileOffset.new(offsetFile)
        val offset = cursor.current()

        var items = 0
        var contacts = 0
        val snapshotSize = FileReader(snapshotFile, offset.pos).let { reader ->
            val size = reader.size()
            ReaderIterator(reader).forEachRemaining {
                // The InterruptedException leaves the snapshot and offset files in place, so the
                // next initial sync resumes from the committed position instead of downloading
                // again.
                throwIfCancelled()
                val elem = String(it.data, Charsets.UTF_8)
                val element = parser.parse(elem)
                val contactJson = element as JsonObject
                // The keys are tested in the order seq, contact, group. A line with none of them
                // only counts toward items and still moves the offset on.
                if (contactJson.get("seq") != null) {
                    val seq = gson.fromJson(contactJson, Seq::class.java)
                    // Written to the staging key, not the live one. While the live key is unset,
                    // an interrupted run keeps getSeqId at -1, and the next performSync comes back
                    // here to resume.
                    updateSeqIdIncomplete(seq.seq)
                } else if (contactJson.get("contact") != null) {
                    val contact = gson.fromJson(contactJson.get("contact"), Contact::class.java)
                    try {
                        // keep the parent id of an already stored matching contact
                        val existingContact = addressBook.getIfContains(contact)
                        if (existingContact != null) {
                            contact.parentId = existingContact.parentId
                        }

                        // Each contact is committed on its own, so the stored data keeps pace with
                        // the offset committed below.
                        addressBook.add(contact)
                        addressBook.commit()
                        result?.stats?.let { it.numInserts++ }
                    } catch (e: RemoteException) {
                        log.e("Error while reading contact", e)
                    } catch (e: LocalStorageException) {
                        log.e("Error while reading contact", e)
                    }
                    // Counted even when storing failed and was only logged, so the return value
                    // counts contact records read, not contacts stored.
                    contacts++
                } else if (contactJson.get("group") != null) {
                    val group = gson.fromJson(contactJson.get("group"), ContactGroup::class.java)

                    try {
                        addressBook.groupAdd(group)
                        addressBook.commit()
                        result?.stats?.let { it.numInserts++ }
                    } catch (e: LocalStorageException) {
                        log.e("Error while add group to addressbook", e)
                    }
                }
                items++
                cursor.commit(it.offset)
                // Progress as a rounded percentage of the file size; for example, offset 1536 of
                // 2048 bytes gives 75.0, logged as 75%.
                val perc: Int = (it.offset.pos.toDouble() / size * 100).roundToInt()
                log.d("Processed concacts: ${items}, ${it.offset.pos}/${size}, ${perc}%")
            }
            return@let size
        }
        // Copies the staged seq to the live key; a snapshot without a seq record stores 0.
        updateSeqIdComplete()
        // Both files go once everything is applied, so a later initial sync downloads a fresh
        // snapshot and starts from the beginning.
        snapshotFile.delete()
        offsetFile.delete()
        // The number of contacts in the snapshot; performInitialSync treats 0 as an empty remote
        // address book. With a resumed run it counts the contacts after the saved offset.
        log.d("Snapshot of ${snapshotSize} bytes applied")
        return contacts
    }

    /**
     * Applies the server's changes after seqId, read as one JSON SyncResponse per line. Each
     * applied line stores its seq and commits. A line skipped by continue stores no seq, so the
     * stored value only moves with the next applied line.
     */
    suspend fun syncChangesFromRemoteBySeqId(seqId: Long) {
        log.d("Sync syncDiffFromRemoteBySeqId: $seqId")
        val stream = contactApiService.syncStream(seqId)
        val gson = Gson()

        stream.charStream().buffered().use { bufferedReader ->
            for (element in bufferedReader.lineSequence()) {
                val syncResponse = gson.fromJson(element, SyncResponse::class.java)

                // Lines without an operation are ignored and don't move the seq id.
                if (syncResponse.operation == null) {
                    continue
                }
                log.d("Apply ${syncResponse.operation}")
                when (syncResponse.operation) {
                    SyncResponse.Operation.Add -> {
                        if (syncResponse.contact == null) {
                            continue
                        }
                        // A matching sync tag means the local copy already has this version, for
                        // instance an edit this device uploaded itself, since the upload methods
                        // store the tag they send.
                        if (addressBook.hasSyncTagMatch(syncResponse.contactId, syncResponse.contact.syncTag)) {
                            log.d("SyncTag matches, not handling")
                            continue
                        }
                        try {
                            // Added as received; unlike Update, no photo is fetched first.
                            addressBook.add(syncResponse.contact)
                            result?.stats?.let { it.numInserts++ }
                        } catch (e: Exception) {
                            log.e("Received bad contact data", e)
                        }
                    }
                    SyncResponse.Operation.Update -> {
                        if (syncResponse.contact == null) {
                            continue
                        }
                        if (addressBook.hasSyncTagMatch(syncResponse.contactId, syncResponse.contact.syncTag)) {
                            log.d("SyncTag matches, not handling")
                            continue
                        }
                        // Fetches the photo before updating; if that fails, the contact is updated
                        // without a new photo.
                        val contact = contactWithPic(syncResponse.contact)
                        try {
                            addressBook.updateByRemoteName(contact)
                        } catch (e: LocalStorageException) {
                            log.e("Failed to update by remotename" + syncResponse.contact, e)
                        }
                    }
                    SyncResponse.Operation.Remove -> {
                        try {
                            // Any failure here, including a contact that isn't found, is only
                            // logged, and the seq still advances past the removal.
                            val contact = addressBook.findByRemoteName(syncResponse.contactId, false, true)
                            addressBook.delete(contact)
                            result?.stats?.let { it.numDeletes++ }
                        } catch (e: Exception) {
                            log.e("Not deleted", e)
                        }
                    }
                    SyncResponse.Operation.GroupAdd -> {
                        if (syncResponse.group == null) {
                            continue
                        }
                        if (addressBook.groupHasSyncTagMatch(syncResponse.recordId, syncResponse.group.syncTag)) {
                            log.d("Group SyncTag matches, not handling")
                            continue
                        }
                        try {
                            addressBook.groupAdd(syncResponse.group)
                            result?.stats?.let { it.numInserts++ }
                        } catch (e: LocalStorageException) {
                            log.e("FAiled to add group: " + syncResponse.group, e)
                        }
                    }
                    SyncResponse.Operation.GroupUpdate -> {
                        if (syncResponse.group == null) {
                            continue
                        }
                        if (addressBook.groupHasSyncTagMatch(syncResponse.recordId, syncResponse.group.syncTag)) {
                            log.d("Group SyncTag matches, not handling")
                            continue
                        }
                        try {
                            addressBook.groupUpdateByRemoteName(syncResponse.group)
                        } catch (e: LocalStorageException) {
                            log.e("Failed to update group by remote name: " + syncResponse, e)
                        }
                    }
                    SyncResponse.Operation.GroupRemove -> {
                        try {
                            // Only RemoteException is caught here; any other exception leaves the
                            // stream loop and ends syncChangesFromRemoteBySeqId.
                            addressBook.groupRemoveByRemoteName(syncResponse.recordId)
                        } catch (e: RemoteException) {
                            log.e("Failed to remove group by remote name: " + syncResponse.recordId, e)
                        }
                    }
                    SyncResponse.Operation.ReSync -> {
                        // server requested a full resync
                        addressBook.resetLocal()
                        // The initial sync stores the snapshot's seq; continue skips the
                        // updateSeqId below, and the remaining lines of this stream are then
                        // applied on top.
                        performInitialSync()
                        continue
                    }
                    else -> {
                        // other operations only advance the seq id
                    }
                }

                // The seq is stored before the commit, and a failed commit is only logged, so the
                // seq moves past this operation either way.
                updateSeqId(syncResponse.seq)
                try {
                    addressBook.commit()
                } catch (e: LocalStorageException) {
                    log.e("Failed to commit ops", e)
                }
            }
        }
    }

    /**
     * Applies a snapshot straight from the network without a temporary file or offset, so an
     * interrupted run starts over. Only the last seq record seen is kept, and it is written to the
     * live key at the end; without a seq record, 0 is stored. The returned count includes seq,
     * contact and group records, and contacts that failed to store.
     */
    suspend fun syncSaveSnapshotAndSaveSeqId(): Int {
        var seqId = 0L
        var rowId = 0

        val gson = Gson()
        val parser = JsonParser()

        contactApiService.snapshotStream(true).charStream().buffered().use { bufferedReader ->
            bufferedReader.lineSequence().forEach {
                val element = parser.parse(it)
                val contactJson = element as JsonObject
                if (contactJson.get("seq") != null) {
                    val seq = gson.fromJson(contactJson, Seq::class.java)
                    seqId = seq.seq
                    rowId++
                } else if (contactJson.get("contact") != null) {
                    val contact = gson.fromJson(contactJson.get("contact"), Contact::class.java)
                    try {
                        // keep the parent id of an already stored matching contact
                        val existingContact = addressBook.getIfContains(contact)
                        if (existingContact != null) {
                            contact.parentId = existingContact.parentId
                        }

                        addressBook.add(contact)
                        addressBook.commit()
                    } catch (e: RemoteException) {
                        log.e("Error while reading contact", e)
                    } catch (e: LocalStorageException) {
                        log.e("Error while reading contact", e)
                    }
                    rowId++
                } else if (contactJson.get("group") != null) {
                    val group = gson.fromJson(contactJson.get("group"), ContactGroup::class.java)

                    try {
                        addressBook.groupAdd(group)
                        addressBook.commit()
                    } catch (e: LocalStorageException) {
                        log.e("Error while add group to addressbook", e)
                    }
                    rowId++
                }
            }
        }

        updateSeqId(seqId)
        return rowId
    }

    fun cancel() {
        cancelled = true
    }

    fun throwIfCancelled() {
        // Thrown from inside the per-item loops; it passes up through performSync, whose finally
        // removes the lock.
        if (cancelled) throw InterruptedException("Sync has been interrupted")
    }

    /**
     * The lock counts only while the file exists and its expiry lies ahead. For example, a lock
     * written at time T holds until T plus 3,600,000 ms, and after that a new run may start.
     */
    fun inProgress(): Boolean {
        // the lock file's modification time holds the lock's expiry time
        val now = System.currentTimeMillis()
        return lockFile.exists() && lockFile.lastModified() > now
    }

    fun performSync() {
        // runBlocking blocks the calling thread until the whole sync, including network calls, has
        // finished.
        runBlocking {
            async {
                if (inProgress()) {
                    log.i("Already running sync")
                    return@async
                }

                // A stale, expired lock file is replaced, and the new one gets its expiry through
                // setLastModified.
                lockFile.delete()
                lockFile.createNewFile()
                lockFile.setLastModified(System.currentTimeMillis() + lockTtl)

                try {
                    val seqId = getSeqId()
                    log.i("performSync: $account, seqId=$seqId")
                    // getSeqId returns -1 when no seq id is stored, which selects the initial
                    // sync.
                    if (seqId < 0) {
                        log.i("performInitialSync: $account")
                        performInitialSync()
                    } else {
                        log.i("performIncrementalSync: $account")
                        performIncrementalSync()

                    }
                    log.i("performSync: $account done")
                } finally {
                    // The lock is removed even when the sync fails or is cancelled, so the next
                    // performSync isn't blocked for the rest of the hour.
                    lockFile.delete()
                }
            }.await()
        }
    }

    /**
     * Runs in this order: profile upload, snapshot apply, import from other accounts only when the
     * snapshot had no contacts, then the upload of local changes. Imported contacts are stored
     * without a remote name before syncLocalToRemote looks for new contacts.
     */
    suspend fun performInitialSync() {
        log.i("Starting performInitialSync $account")
        uploadProfile()
        val remoteCount = localDownloadSyncSaveSnapshotAndSaveSeqId()
        log.i("performInitialSync remoteCount=${remoteCount}")
        // A resumed snapshot counts only the contacts after the saved offset, so 0 can also come
        // from a resume that had no contacts left to apply.
        if (remoteCount == 0) {
            try {
                importAddressBookContacts()
            } catch (e: LocalStorageException) {
                log.e("Error on performInitialSync", e)
            }
        }
        syncLocalToRemote()
    }

    /**
     * Local changes are pushed before remote ones are pulled. The tags stored during the push can
     * then match the echoes of those changes, which are skipped.
     */
    suspend fun performIncrementalSync() {
        uploadProfile()
        syncLocalToRemote()
        val seqId = getSeqId()
        syncChangesFromRemoteBySeqId(seqId)
    }

    /**
     * Every Throwable is caught, so a failed profile read or upload never stops the contact sync.
     */
    suspend fun uploadProfile() {
        try {
            val profile = AccountProfile.getUserProfile(context)
            profileApiService.update(profile)
        } catch (e: Throwable) {
            log.e("Got exception reading profile", e)
        }
    }

    /**
     * Called by importFrom once for each contact it actually adds.
     */
    interface ContactImportedListener {
        fun onContactImported(importedContact: Contact?)
    }

    interface Factory {
        fun create(userAuthentication: UserAuthentication, syncResult: SyncResult?): ContactSyncer
    }

    /**
     * Reads contacts through an export-side address book and writes them through an import-side
     * one for this account. Each new contact is committed on its own. An exception, including the
     * InterruptedException from throwIfCancelled, ends work on the current source account;
     * importing then continues with the next one.
     */
    fun importFrom(fromAccounts: Array<Account?>, listener: ContactImportedListener?) {
        val fromAddressBook = addressBookFactory.createForExport(account)
        val toAddressBook = addressBookFactory.createForImport(account)
        for (fromAccount in fromAccounts) {
            try {
                val existing = fromAddressBook.findByAccount(fromAccount)
                for (e in existing) {
                    throwIfCancelled()
                    val contact = fromAddressBook.findById(e, true)
                    contact.remoteName = null // imported contacts are treated as new on the remote side
                    log.d("YYY Trying to import: " + contact)
                    // Contacts the target book already contains are skipped, so running the import
                    // twice adds nothing new.
                    if (!toAddressBook.contains(contact)) {
                        toAddressBook.add(contact)
                        toAddressBook.commit()
                        if (listener != null) {
                            listener.onContactImported(contact)
                        }
                    } else {
                        log.d("YYY Not Elegible for import: " + contact)
                    }
                }
            } catch (e: Exception) {
                log.e("Initial import failed", e)
            }
        }
    }

    /**
     * Each query and handler step has its own try, so a storage error in one step doesn't skip the
     * later ones. Group steps come first, then contact deletions, new contacts and updates.
     */
    fun syncLocalToRemote() {
        try {
            log.d("Querying groupsFindDeleted")
            val deletedGroups = addressBook.groupsFindDeleted()
            handleDeletedGroups(deletedGroups)
        } catch (e: LocalStorageException) {
            log.e("Error on syncLocalToRemote", e)
        }
        try {
            log.d("Querying groupsFindNew")
            val newGroups = addressBook.groupsFindNew()
            handleNewGroups(newGroups)
        } catch (e: LocalStorageException) {
            log.e("error while handleNewGroups", e)
        }
        try {
            log.d("Querying groupsFindUpdated")
            val updatedGroups = addressBook.groupsFindUpdated()
            handleUpdatedGroups(updatedGroups)
        } catch (e: LocalStorageException) {
            log.d("Querying handleUpdatedGroups")
        }
        try {
            log.d("Querying deleted")
            val deleted = addressBook.findDeleted()
            log.d("Handling deleted")
            handleDeletedContacts(deleted)
        } catch (e: LocalStorageException) {
            log.d("Querying handleDeletedContacts")
        }

        try {
            log.d("Querying new")
            val updated = addressBook.findNew()
            log.d("Handling new, new items found: " + updated.size)
            handleNewContacts(updated)
        } catch (e: LocalStorageException) {
            log.d("Querying handleNewContacts")
        }
        try {
            log.d("Querying updated")
            val updated = addressBook.findUpdated()
            log.d("handling updated " + updated.size)
            handleUpdatedContacts(updated)
        } catch (e: LocalStorageException) {
            log.d("Querying handleUpdatedContacts")
        }
        // commit all operations at once
        try {
            log.d("Committing changes")
            // Commits changes the handlers made without committing, such as a clearDirty after a
            // successful update or a 400 response.
            addressBook.commit()
        } catch (e: LocalStorageException) {
            log.e("addressBook", e)
        }
    }

    /**
     * Only logs; the updated groups are not sent anywhere.
     */
    fun handleUpdatedGroups(updatedGroups: LongArray) {
        log.d("Handling handleUpdatedGroups")
    }

    /**
     * Only logs; the new groups are not sent anywhere.
     */
    fun handleNewGroups(newGroups: LongArray) {
        log.d("Handling handleNewGroups")
    }

    /**
     * Only logs; the deleted groups are not sent anywhere.
     */
    fun handleDeletedGroups(deletedGroups: LongArray) {
        log.d("Handling handleDeletedGroups")
    }

    /**
     * Requests the contact's photo scaled to the device's maximum display size on both sides, and
     * attaches it as a stream. On any failure, the contact comes back without a new photo.
     */
    suspend fun contactWithPic(contact: Contact): Contact {
        return try {
            val max = getMaxContactPhotoSize(context)
            val remoteID = contact.id
            val pic = contactApiServiceForAttachDownload.getPic(remoteID, max, max)
            contact.photo = ByteArrayInputStream(pic)
            contact
        } catch (e: Throwable) {
            try {
                log.e("Error updating contact pic", e)
            } catch (e: Throwable) {
            }
            contact
        }
    }

    /**
     * A contact is worth uploading only with at least one phone number, email or postal address. A
     * contact with just a name returns false.
     */
    fun validate(contact: Contact): Boolean {
        val phoneNumbers = contact.phoneNumbers != null && contact.phoneNumbers.size > 0
        val emails = contact.emails != null && contact.emails.size > 0
        val addresses = contact.addresses != null && contact.addresses.size > 0
        return phoneNumbers || emails || addresses
    }

    /**
     * Uploads locally new contacts. Contacts that fail validate only get a sync tag and lose their
     * dirty flag, so they aren't offered again. Valid ones are sent; the id the service returns is
     * stored as the remote name, then the tag is stored and the flag cleared. Storage errors are
     * rethrown as RuntimeException, which the HttpException catch doesn't take. They end this
     * method and, past syncLocalToRemote's LocalStorageException catches, the sync.
     */
    fun handleNewContacts(newContacts: LongArray) {
        for (rowId in newContacts) {
            throwIfCancelled()
            val contact = addressBook.findById(rowId, true)
            contact.generateSyncTag()
            try {
                if (!validate(contact)) {
                    addressBook.updateWithSyncTag(rowId, contact.syncTag)
                    addressBook.clearDirty(contact)
                } else {
                    // runBlocking lets this non-suspending method wait for the suspending API
                    // call.
                    val call = runBlocking {
                        async { contactApiService.add(contact) }.await()
                    }
                    try {
                        addressBook.updateWithRemoteName(rowId, call.result.contact.id)
                    } catch (e: LocalStorageException) {
                        throw RuntimeException(e)
                    } catch (e: RemoteException) {
                        throw RuntimeException(e)
                    }
                    addressBook.updateWithSyncTag(rowId, contact.syncTag)
                    addressBook.clearDirty(contact)
                }
                try {
                    addressBook.commit()
                } catch (e: LocalStorageException) {
                    throw RuntimeException(e)
                }
            } catch (e: HttpException) {
                // A 400 clears the dirty flag so the rejected contact isn't sent again; other HTTP
                // errors leave it dirty for the next sync. This clearDirty is committed later by
                // syncLocalToRemote.
                if (e.code() == 400) {
                    addressBook.clearDirty(contact)
                }
            }
        }
    }

    /**
     * Pushes local edits of contacts that already have a remote name; contacts without one are
     * skipped and stay dirty. The new sync tag is stored before the request. A failed request is
     * only logged and the contact stays dirty, so it is tried again next sync.
     */
    fun handleUpdatedContacts(updatedContacts: LongArray) {
        log.d("Updates recieved: " + updatedContacts.size)
        for (rowId in updatedContacts) {
            throwIfCancelled()
            try {
                log.d("Updating contact: " + rowId)
                val contact = addressBook.findById(rowId, true)
                if (contact.remoteName == null) {
                    continue
                }
                val remoteId = contact.remoteName
                contact.generateSyncTag()
                addressBook.updateWithSyncTag(rowId, contact.syncTag)
                log.d("REST UPDATE: " + contact)
                try {
                    val update = runBlocking {
                        async { contactApiService.update(remoteId, contact) }.await()
                    }

                    log.d("RESULT: " + update)
                    log.d("REQUEST: " + update.request)

                    // A positive seqId counts as accepted. Otherwise the remote name is cleared,
                    // so later runs of this method skip the contact.
                    if (update.seqId > 0) {
                        log.d("$rowId updated")
                        addressBook.clearDirty(contact)
                    } else {
                        log.d("Fail $rowId")
                        addressBook.clearRemoteName(rowId)
                        try {
                            addressBook.commit()
                        } catch (e: LocalStorageException) {
                            throw RuntimeException(e)
                        }
                    }
                } catch (e: Throwable) {
                    log.e("Failed to update contact: " + remoteId + ", " + contact, e)
                }
            } catch (e: Exception) {
                log.e("Error while handleUpdatedContacts", e)
            }
        }
    }

    /**
     * Deletes on the service those contacts whose remote name is set and not "unsynced". Others
     * are left untouched. After a successful request, the dirty flag is cleared and committed; on
     * failure, the contact stays for the next sync.
     */
    fun handleDeletedContacts(deletedContacts: LongArray) {
        for (rowId in deletedContacts) {
            throwIfCancelled()
            try {
                log.d("Deleting: " + rowId)
                val contact = addressBook.findById(rowId, true)
                if (contact.remoteName != null && !contact.remoteName.equals("unsynced")) {
                    contact.generateSyncTag()
                    addressBook.updateWithSyncTag(rowId, contact.syncTag)
                    try {
                        val update = runBlocking {
                            async { contactApiService.delete(contact.remoteName) }.await()
                        }
                        addressBook.clearDirty(contact)
                        addressBook.commit()
                        log.d("$rowId deleted $update")
                    } catch (e: Throwable) {
                        // wasn't able to delete for some reason
                        log.e("Failed to remove contact on service: " + contact, e)
                    }
                }
            } catch (e: Exception) {
                log.e("Error while handleDeletedContacts", e)
            }
        }
    }

    /**
     * Writes the staging key, which getSeqId doesn't read, so the stored seq only takes effect
     * through updateSeqIdComplete.
     */
    fun updateSeqIdIncomplete(seq: Long) {
        log.e("updateSeqId: " + account + " " + seq)
        am.setUserData(account, "contacts_seqid_", seq.toString())
    }

    /**
     * Copies the staging value to the live key; when the staging key is unset, 0 is stored.
     */
    fun updateSeqIdComplete() {
        val seq = am.getUserData(account, "contacts_seqid_")
        updateSeqId(seq?.toLong() ?: 0)
    }

    fun updateSeqId(seq: Long) {
        log.e("updateSeqId: " + account + " " + seq)
        am.setUserData(account, "contacts_seqid", seq.toString())
    }

    /**
     * For example, a stored "1234" gives 1234, while no stored value gives -1, which makes
     * performSync run an initial sync.
     */
    fun getSeqId(): Long {
        val seq = am.getUserData(account, "contacts_seqid")
        return if (seq == null) -1 else seq.toLong()
    }

    /**
     * Clears the live key, which getSeqId reads as -1 when getUserData then returns null.
     */
    fun resetLocal() {
        am.setUserData(account, "contacts_seqid", null)
    }

    companion object {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        fun getMaxContactPhotoSize(context: Context): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                val cursor = context.contentResolver.query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                        arrayOf(ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM), null, null, null)
                if (cursor != null) {
                    try {
                        cursor.moveToFirst()
                        return cursor.getInt(0)
                    } finally {
                        cursor.close()
                    }
                }
                96
            } else {
                96
            }
        }
    }
}
