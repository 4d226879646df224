/*
 * Base activity for account-authenticator screens: onCreate takes the response from the launching
 * intent and tells the caller the request continues, a subclass stores a result bundle, and finish
 * sends that bundle, or a cancel error if none was set.
 */
package lv.inbox.v2.android

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
open class AccountAuthenticatorAppCompatActivity(): AppCompatActivity() {

    private var mAccountAuthenticatorResponse: AccountAuthenticatorResponse? = null
    private var mResultBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAccountAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        mAccountAuthenticatorResponse?.onRequestContinued()
    }

    /**
     * Takes effect only if called before finish.
     */
    fun setAccountAuthenticatorResult(result: Bundle) {
        mResultBundle = result
    }

    override fun finish() {
        mAccountAuthenticatorResponse?.let {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                it.onResult(mResultBundle)
            } else {
                it.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")
            }
            // Cleared so a repeated finish sends nothing further.
            mAccountAuthenticatorResponse = null
        }
        super.finish()
    }
}
