/*
 * Flushes queued outgoing messages when the device connects. For each broadcast whose network info
 * reports connected, it logs the Wi-Fi SSID, then flushes the message queue of every account of
 * the app's configured type.
 */
package lv.inbox.v2

import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment
import lv.inbox.mailapp.util.AppConf
import timber.log.Timber

class NetworkChangeBroadcastReceiver : BroadcastReceiver() {

    private val log = Timber.tag(NetworkChangeBroadcastReceiver::class.java.name)

    override fun onReceive(context: Context?, intent: Intent?) {
        val networkInfo = intent?.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
        log.d("Wifi state $networkInfo")
        if (networkInfo?.isConnected == true) {
            val ssid =
                (context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?)
                    ?.connectionInfo?.ssid
            log.d("Wifi connected to $ssid")
            val conf = AppConf.get(context)
            val manager = AccountManager.get(context)
            // A null account array is treated as empty and null entries are skipped, so with no
            // accounts nothing is flushed.
            val accounts = manager.getAccountsByType(conf.accountType) ?: emptyArray()
            accounts.filterNotNull().forEach { MessageQueueFragment.flushQueue(it, conf.contentAuthority, context) }
        }
    }

}
