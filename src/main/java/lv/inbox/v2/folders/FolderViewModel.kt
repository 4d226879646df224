/*
 * Holds one mail account's folder list as LiveData read from the folder DAO, plus derived views:
 * the list without folders that isWasteFolder flags, a per-account map of recent counts, and a
 * flag for this account. It also runs folder actions (create, rename, delete, purge, mark read,
 * notification toggles, cache clear and resync) in viewModelScope. Server-side actions go through
 * authenticatedCall, which gets a token from AccountManager on the IO dispatcher and builds a
 * service for the endpoint. It keeps isLoading raised for the call and requests a forced
 * folder-list sync when the call yields a non-null result. Injection in init must come before any
 * LiveData is built from the repository.
 */
package lv.inbox.v2.folders

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.R
import lv.inbox.mailapp.dal.contact.ContactHelper
import lv.inbox.mailapp.dal.outbox.OutboxDataSource
import lv.inbox.mailapp.sync.MailSyncAdapter
import lv.inbox.mailapp.sync.MailSyncRequester
import lv.inbox.mailapp.util.AppConf
import lv.inbox.mailapp.util.SimpleCache
import lv.inbox.v2.compat.CoroutineContactDataSource
import lv.inbox.v2.compat.CoroutineEnvelopeDataSource
import lv.inbox.v2.compat.CoroutineOpLogDataSource
import lv.inbox.v2.compat.userAuthenticationBlocking
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderRepository
import lv.inbox.v2.folders.data.FolderSync
import lv.inbox.v2.rest.MapiService
import lv.inbox.v2.rest.NotificationService
import lv.inbox.v2.rest.ServiceBuilder
import lv.inbox.v2.rest.UserAuthentication
import timber.log.Timber

/**
 * The account is fixed for the ViewModel's life and scopes every DAO query, data source and server
 * call made here.
 */
class FolderViewModel(application: Application, val account:Account) : AndroidViewModel(application) {

    internal val context: Context

    private val log = Timber.tag("FolderViewModel")

    /**
     * Only logs the throwable, so a failure in a launch that uses it ends that coroutine quietly;
     * for async builders the throwable is kept in the returned Deferred instead.
     */
    val exceptionHandler:CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable -> log.e(throwable) }

    /**
     * Written through value, which must happen on the main thread; every path here reaches
     * authenticatedCall from viewModelScope or Dispatchers.Main.
     */
    val isLoading = MutableLiveData<Boolean>(false)
    @Inject
    lateinit var serviceBuilderFactory: ServiceBuilder.Factory

    @Inject
    lateinit var am: AccountManager

    @Inject
    lateinit var oplogFactory: CoroutineOpLogDataSource.Factory

    @Inject
    lateinit var rxenvelopeFactory: CoroutineEnvelopeDataSource.Factory


    @Inject
    lateinit var syncRequester: MailSyncRequester
    @Inject
    lateinit var outboxDs: OutboxDataSource

    @Inject
    lateinit var foldersRepository: FolderRepository

    @Inject
    lateinit var folderSync: FolderSync

    val folders: LiveData<List<Folder>>

    val nonVastFolders: LiveData<List<Folder>>

    val allRecents: LiveData<Map<String,Long>>

    val hasRecent: LiveData<Boolean>

    interface JFactory  {
        fun create(account:Account): FolderViewModel
    }



    /**
     * Ignores modelClass and always builds a FolderViewModel with an unchecked cast, so it is only
     * usable for this class.
     */
    class Factory (private val application: Application, private val account:Account)
        : ViewModelProvider.Factory{
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FolderViewModel(application, account) as T
        }
    }

    init {
        context = application.applicationContext
        // Must run before the next lines, since foldersRepository and the other lateinit fields
        // throw if read before injection.
        MailAppApplication.getComponent(application).inject(this)
        folders = foldersRepository.dao.getFolders(account.name)
        nonVastFolders = folders.map { nonVastFolders(it) }
        // Keyed by account name.
        allRecents = foldersRepository.dao.allRecent("INBOX/draft", "INBOX/spam", "INBOX/trash", "INBOX/sent").map {
                // For rows (a, 3) and (b, 0) this gives {a=3, b=0}; if one account appears twice,
                // associateBy keeps the later row.
                it.associateBy({it.account}, {it.num_recent})
        }
        // An account missing from the map counts as 0, so hasRecent is false; with {a=3} and
        // account a it is true.
        hasRecent = allRecents.map { (it[account.name]?:0L) > 0L }
    }

    /**
     * The callback returns Void? so Java callers can pass a lambda returning null; the Deferred
     * carries that return value.
     */
    fun javaFolderByName(folderFullName: String, f: (Folder?) -> Void?): Deferred<Void?> =
            viewModelScope.async(exceptionHandler) {
                f(foldersRepository.folderByName(account.name, folderFullName))
            }

    fun purgeFolder(activity: Activity, folderFullName: String) = viewModelScope.async(exceptionHandler) {
        purgeFolderCall(folderFullName, this@FolderViewModel, activity)
    }

    /**
     * Runs on the IO dispatcher and has no exception handler, unlike the other actions.
     */
    fun purgeOutbox() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                purgeOutboxCall(this@FolderViewModel)
            }
        }
    }

    fun deleteFolder(activity: Activity, folderFullName: String) = viewModelScope.async(exceptionHandler) {
        // The name arrives as the full name.
        mapiCall(activity) { service, auth -> deleteFolderCall(service, auth, this@FolderViewModel, folderFullName) }
    }

    fun createFolder(activity: Activity, folderFullName: String) =
            viewModelScope.launch(exceptionHandler) {
                // The folder is created inside this check; the dialog appears only when the server
                // answers 406, and a null response (no token or no result) shows nothing.
                if (isCreatedFolderNameExist(activity, folderFullName) == true) {
                    existsFolderNameErrorDialog(activity)
                }
            }

    fun existsFolderNameErrorDialog(activity: Activity) {
        AlertDialog.Builder(activity).setMessage(R.string.folder_name_exist).setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
    }

    suspend fun isCreatedFolderNameExist(activity: Activity, folderFullName: String):Boolean? {
        val response = withContext(Dispatchers.Main) {
            mapiCall(activity) { service, auth -> createFolderCall(service, auth, this@FolderViewModel, folderFullName) }
        }
        // Yields null when there is no response, true only for code 406, and false for any other
        // code.
        return response?.code()?.equals(FOLDER_NAME_EXIST)
    }

    suspend fun  isRenamedFolderNameExist(activity: Activity, folderName: String, toFolder: String):Boolean? {
        val response = withContext(Dispatchers.Main){
             mapiCall(activity) { service, auth -> renameFolderCall(service, auth, this@FolderViewModel, folderName, toFolder) }
        }
         return response?.code()?.equals(FOLDER_NAME_EXIST)

    }

    fun renameFolder(activity: Activity, folderName: String, toFolder: String) {
        viewModelScope.launch(exceptionHandler) {
            // Same rule as createFolder: the rename happens in the check and only a 406 leads to
            // the dialog.
            if (isRenamedFolderNameExist(activity,folderName,toFolder) == true)
                        existsFolderNameErrorDialog(activity)
                    }
            }


    fun markAllAsRead(targetAccount: Account, fullname: String) {
        // Both data sources use this ViewModel's account, while targetAccount is passed on
        // separately to markAllAsReadCall.
        val envelopeDs = rxenvelopeFactory.create(this.account.name)
        val oplogDs = oplogFactory.create(this.account)
        viewModelScope.launch(exceptionHandler) {
            markAllAsReadCall(envelopeDs, fullname, oplogDs, this@FolderViewModel, targetAccount)
        }
    }

    fun requestFolderSync(forceSync: Boolean = false) {
        syncRequester.requestFolderListSync(account, "pk.inbox.provider", forceSync, context)
    }

    fun clearCacheAsync(context: Context): Deferred<Unit> {
            // The data sources and cache are built on the calling thread; only clearCacheCall runs
            // inside the coroutine.
            val contactdp=ContactHelper.getContactProvider(context, account)
            val contactCoroutineDataSource = CoroutineContactDataSource(contactdp)
        val simpleCache = SimpleCache(
            context, FolderListFragment.TAG, account.name)
        return viewModelScope.async {
            clearCacheCall(contactCoroutineDataSource, simpleCache)
        }
    }

    suspend fun folderResync(context: Context, targetFolderfullName: String) {
            // The cache is cleared before the sync is requested, so the reset sync for the folder
            // starts from an empty cache.
            clearCacheAsync(context).await()
            log.d(FolderListFragment.TAG, "fullResync:requestSync")
            val args = Bundle().apply {
                putString("FOLDER_KEY", targetFolderfullName)
                putInt("SYNC_KEY", MailSyncAdapter.SYNC_RESET)
            }
            MailSyncAdapter.requestSync(account, "pk.inbox.provider", args, context)
        }

    /**
     * The service is built even when authentication is null; in that case function is skipped and
     * null is returned without a sync request.
     */
    suspend fun <S, A> authenticatedCall (activity:Activity, serviceClass:Class<S>, baseUrl:String,
                                          function: suspend (S, UserAuthentication) -> A?): A? {
        isLoading.value = true
        try {
            val authentication = authenticate(activity)
            var result:A? = null
            val service = serviceBuilderFactory.create(baseUrl, authentication).build(serviceClass)
            if (authentication != null) {
                result = function(service, authentication)
            }
            // Only a non-null result triggers the forced folder-list sync, so the list reflects
            // the server change.
            if (result != null) syncRequester.requestFolderListSync(account, "pk.inbox.provider", true, context)
            return result
        } finally {
            // Also after a failed token lookup or call, so the spinner does not stay on.
            isLoading.value = false
        }
    }

    suspend fun <A> mapiCall (activity:Activity,
                              function: suspend (MapiService, UserAuthentication) -> A?): A? =

            authenticatedCall(activity, MapiService::class.java, AppConf.get(context).mapiEndpoint, function)


    /**
     * The account-manager lookup blocks, which is why it runs on the IO dispatcher.
     */
    suspend fun authenticate(activity:Activity):UserAuthentication? = withContext(Dispatchers.IO) {
        am.userAuthenticationBlocking(account, AppConf.get(context).accountType)
    }

    fun nonVastFolders(folders:List<Folder>):List<Folder> =
            folders.filter {  !lv.inbox.mailapp.rest.model.Folder.isWasteFolder(it.fullname) }


    suspend fun enableNotificationsFor(activity: Activity, folderName: String, notify: Boolean) {
        log.d("enableNotificationsFor $folderName $notify")
        // The call's result is discarded, so a missing token and a failed call look the same to
        // callers.
        authenticatedCall(activity, NotificationService::class.java, AppConf.get(context).mapiEndpoint) { s, a ->
            enableNotificationsCall(s, a, notify, activity, folderName)
        }
    }

    fun enableNotificationsForRun(activity: Activity, folderName: String, notify: Boolean) {
        viewModelScope.launch(exceptionHandler) {
            enableNotificationsFor(activity, folderName, notify)
            // Runs after enableNotificationsFor returns, even with a null result; if it throws,
            // this sync is skipped and the handler logs the error.
            requestFolderSync(true)
        }
    }

    companion object {
        /**
         * HTTP code compared against create and rename responses to detect a folder name that is
         * already taken.
         */
        const val FOLDER_NAME_EXIST: Int = 406
    }
}
