/*
 * Runs a mail sync as WorkManager work. requestSync packs the account and argument bundle into the
 * work input through the parcel helpers and enqueues a one-time request. doWork unpacks them and
 * drives MailSyncAdapter.onPerformSync against a content provider client. That client is acquired
 * when the worker is constructed and released in doWork's finally block, and WorkManager builds a
 * fresh worker for each run.
 */
package lv.inbox.v2.sync

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import lv.inbox.mailapp.sync.MailSyncAdapter
import timber.log.Timber

class MailSyncWorker(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {
    companion object {
        private val log = Timber.tag("MailSyncWorker")

        const val KEY_PARCEL = "key"
        const val KEY_ACCOUNT = "account"

        /**
         * Request to sync an object.

         * @param account the account we're syncing
         * @param bundle bundle with arguments.
         */
        @JvmStatic
        fun requestSync(context: Context?, bundle: Bundle?, account: Account?) {
            // A null argument drops the request with only a warning; nothing is enqueued.
            if (context == null || bundle == null || account == null) {
                log.w("Skipping sync, null param provided account=$account, bundle=$bundle, ctx=$context")
                return
            }

            log.d("Requesting sync $account, bundle=$bundle")

            val data = Data.Builder()
                    .putParcelable(KEY_ACCOUNT, account)
                    .putParcelable(KEY_PARCEL, bundle)
                    .build()

            val syncWork = OneTimeWorkRequest.Builder(MailSyncWorker::class.java)
                    .setInputData(data)
                    .build()

            WorkManager.getInstance(context).enqueue(syncWork)
        }

    }

    /**
     * This is null when the authority cannot be resolved. doWork then skips the sync but still
     * reports success.
     */
    private val contentProviderClient: ContentProviderClient? = applicationContext
            .contentResolver
            .acquireContentProviderClient("pk.inbox.provider")

    // Define the code block to be executed
    override fun doWork(): Result {
        // Either value is null if its key is missing, and the adapter then receives that null.
        val bundle = inputData.getParcelable<Bundle>(KEY_PARCEL)
        val account = inputData.getParcelable<Account>(KEY_ACCOUNT)

        val result = SyncResult()
        val syncAdapter = MailSyncAdapter(applicationContext, true, false)

        try {
            log.d("Execing sync")

            contentProviderClient?.let {
                // The outcome depends only on whether onPerformSync throws; the SyncResult it
                // fills is not inspected.
                syncAdapter.onPerformSync(account, bundle,
                    "pk.inbox.provider",
                    it, result)
            }
        } catch (e: Exception) {
            log.e("Failed to sync $e")
            // A failure result is final for this one-time request, so WorkManager does not retry
            // it.
            return Result.failure()
        } finally {
            contentProviderClient?.release()
        }

        return Result.success()
    }
}
