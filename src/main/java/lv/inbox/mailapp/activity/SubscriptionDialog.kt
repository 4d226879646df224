/*
 * Builds an alert dialog around a status text and a buy button. onCreateDialog injects
 * dependencies and loads user data if none was passed. It then queries store products through a
 * BillingClientWrapper and enables buying only for the first product returned. A successful
 * purchase goes to registerPurchase, which posts the token on the IO dispatcher, then requests a
 * folder-list sync and closes the dialog. The wrapper lives from onCreateDialog until onDismiss
 * closes its connection.
 */
package lv.inbox.mailapp.activity

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.github.dmstocking.optional.java.util.Optional
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.R
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder
import lv.inbox.mailapp.sync.MailSyncRequester
import lv.inbox.mailapp.util.AppConf
import lv.inbox.purchases.BillingClientWrapper
import lv.inbox.v2.rest.PurchaseSubscriptionService
import lv.inbox.v2.rest.UserDataApiService.Companion.UserData
import timber.log.Timber

/**
 * The Mail Plus offer: shows the subscription product from the store and buys it. A purchase is
 * registered with the server, and Mail Plus is on only once the server's user data says so.
 */
class SubscriptionDialog() : DialogFragment() {

    @Inject lateinit var syncRequester: MailSyncRequester
    @Inject lateinit var serviceBuilderFactory: ServiceBuilder.Factory
    @Inject lateinit var appConf: AppConf

    /**
     * Set by the four-argument constructor, or else filled from the account in onCreateDialog.
     * While it is null, the buy button and registration do nothing.
     */
    private var userData: UserData? = null
    /**
     * A plain field, not kept in arguments, so it is lost when the fragment is recreated.
     */
    private var onDismiss: (() -> Unit)? = null
    private var billing: BillingClientWrapper? = null

    /**
     * The account and product id go into arguments and survive recreation. userData does not, so a
     * recreated dialog rebuilds it from the account.
     */
    constructor(account: Account, context: Context, userData: UserData, productId: String) : this() {
        this.userData = userData
        arguments = Bundle().apply {
            putParcelable(ARG_ACCOUNT, account)
            putString(ARG_PRODUCT_ID, productId)
        }
    }

    /**
     * Throws if the arguments or the account are missing, so only the four-argument constructor
     * yields a usable dialog.
     */
    private val account: Account get() = requireArguments().getParcelable(ARG_ACCOUNT)!!

    fun setOnDismissListener(listener: () -> Unit) {
        onDismiss = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Must come before every use of the lateinit fields.
        MailAppApplication.getComponent(requireContext()).inject(this)
        if (userData == null) userData = UserData.fromAccountData(account, AccountManager.get(requireContext()))
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_subscription, null)
        val status = view.findViewById<TextView>(R.id.subscription_status)!!
        val buy = view.findViewById<Button>(R.id.subscription_buy)!!

        val wrapper = BillingClientWrapper(requireContext())
        // Kept so that onDismiss can close this connection.
        billing = wrapper
        wrapper.onPurchaseListener = object : BillingClientWrapper.OnPurchaseListener {
            override fun onPurchaseSuccess(purchase: Purchase?) {
                // A null purchase is ignored.
                purchase?.let { registerPurchase(it) }
            }

            override fun onPurchaseFailure(error: BillingClientWrapper.Error) {
                Timber.tag(TAG).d("Purchase failed: %d %s", error.responseCode, error.debugMessage)
                status.text = getString(R.string.mail_plus_not_available)
                // Buying is turned off after a purchase failure.
                buy.isEnabled = false
            }
        }
        wrapper.queryProducts(object : BillingClientWrapper.OnQueryProductsListener {
            override fun onSuccess(productDetails: List<ProductDetails>) {
                // Only the first product is offered. An empty list shows the not-available text,
                // and this code never enables the button in that case.
                val product = productDetails.firstOrNull()
                if (product == null) {
                    status.text = getString(R.string.mail_plus_not_available)
                    return
                }
                status.text = product.title
                buy.isEnabled = true
                buy.setOnClickListener {
                    // Passes the user id as text; without userData, a tap does nothing.
                    userData?.let { wrapper.purchase(requireActivity(), product, it.id.toString()) }
                }
            }

            override fun onFailure(error: BillingClientWrapper.Error) {
                status.text = getString(R.string.mail_plus_not_available)
            }
        })

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.pref_mail_plus)
            .setView(view)
            .setNegativeButton(R.string.cancel) { d, _ -> d.dismiss() }
            .create()
    }

    /**
     * The server checks the purchase token with the store; the user data sync that follows the
     * folder-list sync then brings the Mail Plus flag.
     */
    private fun registerPurchase(purchase: Purchase) {
        val data = userData ?: return
        // Taken before launching, so the IO block and the sync use the application context.
        val context = requireContext().applicationContext
        // The base URL is the login endpoint plus the subscription path, built with this account.
        val service = serviceBuilderFactory
            .create(appConf.loginEndPoint + "/api/pub/subscription/", Optional.of(account))
            .build(PurchaseSubscriptionService::class.java)
        // Tied to the fragment's lifecycle: if the fragment is destroyed first, the coroutine is
        // cancelled and the sync and dismiss do not run.
        lifecycleScope.launch {
            try {
                // The server call runs on the IO dispatcher; the lines after it resume on the
                // lifecycle scope's main dispatcher.
                withContext(Dispatchers.IO) {
                    service.purchaseSubscription(
                        purchase.purchaseToken, context.packageName, requireArguments().getString(ARG_PRODUCT_ID)!!,
                        data.username, data.domainName, data.domainId, data.language
                    )
                }
                // Reached only when the server call returned without throwing.
                syncRequester.requestFolderListSync(account, context, appConf.contentAuthority)
                dismiss()
            } catch (e: Exception) {
                // Any error, cancellation included, is only logged. The dialog stays open and the
                // registration is not retried here.
                Timber.tag(TAG).e(e, "Purchase not registered")
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // billing is null if onCreateDialog never ran.
        billing?.closeConnection()
        onDismiss?.invoke()
    }

    companion object {
        private const val TAG = "SubscriptionDialog"
        private const val ARG_ACCOUNT = "account"
        private const val ARG_PRODUCT_ID = "productId"
    }
}
