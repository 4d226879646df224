/*
 * Keeps a user's profile data and avatar in step between a server API and the data stored on an
 * Android account. The upload path sends the avatar only when the stored data marks it dirty, then
 * clears that flag. The download path fetches the server data, saves the avatar to a local file
 * and stores the data with a new sync time, unless the stored data says it is not yet time to
 * sync. The public entry points differ only in threading: two block the caller, one runs unscoped
 * on the IO dispatcher and one runs in an activity's lifecycle scope. Every path reads and writes
 * the same account through the AccountManager.
 */
package lv.inbox.v2.sync.userdata

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import lv.inbox.mailapp.rest.retrofit.UriDownloader
import lv.inbox.mailapp.util.AppConf
import lv.inbox.mailapp.util.ImageTool
import lv.inbox.v2.main.FolderDrawer
import lv.inbox.v2.rest.UserAuthentication
import lv.inbox.v2.rest.UserDataApiService
import timber.log.Timber

class UserDataSyncer(
        @JvmField val context: Context,
        @JvmField val account: Account,
        @JvmField val am: AccountManager,
        appConf: AppConf,
        @JvmField val userDataApiService: UserDataApiService,
        @JvmField val downloader: UriDownloader) {

    @JvmField
    val log: Timber.Tree = Timber.tag("UserDataSyncer")

    fun performSync() {
        // Blocks the calling thread until both steps finish; the upload runs first, before the
        // download step writes the same avatar file.
        runBlocking {
            async {
                syncToRemote()
                syncRemoteToLocal()
            }.await()
        }
    }

    fun performMailPlusSync() {
        // Fire-and-forget: the scope is not tied to any lifecycle, and this path skips both the
        // time check and the avatar download.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                userDataApiService.read()?.copy(lastSync = System.currentTimeMillis())?.applyTo(account, am)
            } catch (e: Exception) {
                log.e("Failed to fetch user data", e)
            }
        }
    }

    fun performSyncFromServer() {
        runBlocking {
            async {
                syncRemoteToLocal()
            }.await()
        }
    }

    fun performSyncFromServerJava(ctx: AppCompatActivity, onAfterRun: () -> Unit) {
        ctx.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    async {
                        syncRemoteToLocal()
                    }.await()
                }
            } catch (e: Exception) {
                log.e("Failed to fetch user profile", e)
            } finally {
                // Runs after success or failure, on the lifecycle scope's main-thread dispatcher
                // rather than IO.
                onAfterRun.invoke()
            }
        }
    }

    suspend fun syncRemoteToLocal() {
        val userData = UserDataApiService.Companion.UserData.fromAccountData(account, am)
        // With no stored data there is nothing to check, so the fetch always runs.
        if (userData != null && !userData.haveToSync()) {
            log.d("Not time to sync, skipping")
            return
        }
        // A null read returns without touching lastSync, so the next call tries again.
        val remoteUserData = userDataApiService.read() ?: return
        log.i("Fetched userData: $remoteUserData")
        val avatarFile = UserDataApiService.Companion.UserData.avatarFile(context, account)

        // A failed download is only logged; the data below is still saved with a new lastSync.
        try {
            downloader.download(remoteUserData.avatarUrl, avatarFile, true)
                    .toBlocking().subscribe()
            log.i("downloaded: ${remoteUserData.avatarUrl} to $avatarFile")
        } catch (e: Exception) {
            log.e("Failed to syncRemoteToLocal: $e", e)
        }

        val updated = remoteUserData.copy(lastSync = System.currentTimeMillis())
        updated.applyTo(account, am)
    }

    suspend fun syncToRemote() {
        val userData = UserDataApiService.Companion.UserData.fromAccountData(account, am)
        if (userData == null || !userData.avatarDirty) {
            log.i("User avatar not dirty, not uploading")
            return
        }

        val avatarFile = UserDataApiService.Companion.UserData.avatarFile(context, account)

        // The decode options depend on the file's byte length; the result is then cropped to a
        // centred 256x256 thumbnail and rotated.
        var bitmap = BitmapFactory.decodeFile(avatarFile.toString(), FolderDrawer.imageSizeOption(avatarFile.length()))

        bitmap = ImageTool.rotateImage(avatarFile.toString(), ThumbnailUtils.extractThumbnail(bitmap, 256, 256))
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        // Base64.DEFAULT inserts line breaks into the encoded string.
        val imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT)
        val upload = UserDataApiService.Companion.AvatarUpload(imageString)
        // If this throws, avatarDirty stays set, so a later sync retries the upload.
        userDataApiService.upload(upload)
        val updated = userData.copy(avatarDirty = false)
        updated.applyTo(account, am)
    }

    interface Factory {
        fun create(userAuthentication: UserAuthentication): UserDataSyncer
    }
}
