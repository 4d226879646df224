/*
 * Builds BillingClientWrapper over the application and queries products, keeping whatever list the
 * success callback delivers. Idling the main looper then runs the callbacks that the BillingClient
 * stub posts there.
 */
package lv.inbox.purchases

import com.android.billingclient.api.ProductDetails
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BillingClientWrapperTest {

    /** The Mail Plus offer stays unpaid: the store offers no product, so nothing can be bought. */
    @Test
    fun mailPlusOfferHasNothingToBuy() {
        val wrapper = BillingClientWrapper(RuntimeEnvironment.getApplication())
        // Stays null if onSuccess never runs, so the assertion can tell a missing callback from an
        // empty result.
        var products: List<ProductDetails>? = null
        wrapper.queryProducts(object : BillingClientWrapper.OnQueryProductsListener {
            override fun onSuccess(productDetails: List<ProductDetails>) { products = productDetails }
            override fun onFailure(error: BillingClientWrapper.Error) {}
        })
        // Runs everything posted to the main looper so far, which is where the stub delivers its
        // results.
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<ProductDetails>(), products)
    }
}
