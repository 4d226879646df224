/*
 * Shows a subscription offer only when a remote config flag allows it. showMailPlusDialog sets a
 * one-hour minimum fetch interval and local defaults, then fetches and activates the remote
 * values. Only when that succeeds and mailPlusShowValue is true does it build a SubscriptionDialog
 * from the account's user data and show it, passing dismissal on to onDismiss. Otherwise a plain
 * alert says the feature is not available.
 */
package lv.inbox.mailapp

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import lv.inbox.mailapp.activity.SubscriptionDialog
import lv.inbox.v2.rest.UserDataApiService.Companion.UserData

class MailPlusSubscription {
    companion object {
        fun showMailPlusDialog(fragmentManager: FragmentManager, context: Context, account: Account, accountManager: AccountManager, onDismiss: () -> Unit) {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build()
            remoteConfig.setConfigSettingsAsync(configSettings)
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            // The flag is read inside the completion listener, after activation. A failed fetch
            // goes to the alert even if the default value would be true.
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && remoteConfig.getBoolean("mailPlusShowValue")) {
                        // If no user data is returned, the dialog stays null and nothing is shown.
                        // onDismiss is wired only to the subscription dialog, so neither this path
                        // nor the alert ever calls it.
                        val userData = UserData.fromAccountData(account, accountManager)
                        val dialog =
                            userData?.let { SubscriptionDialog(account, context, it, "17d0d710_c71a_1e54_b5da_ede5a83276a8")}
                        dialog?.setOnDismissListener {
                            onDismiss.invoke()
                        }
                        dialog?.show(fragmentManager, "MailPlusSubscription")
                    } else {
                        AlertDialog.Builder(context).setMessage("Not available")
                            .setPositiveButton(R.string.ok) { _, _ ->

                            }
                            .show()
                    }
                }
        }
    }
}
