// Stand-in for Google Play Billing (not served here); see BillingClient. No instance is ever made,
// because the stand-in store sells nothing.
package com.android.billingclient.api;

import java.util.List;

/**
 * Only the title and subscription offers exist here; the library class also has product id, type,
 * name and description.
 */
public final class ProductDetails {
    private final String title;
    private final List<SubscriptionOfferDetails> offers;

    private ProductDetails(String title, List<SubscriptionOfferDetails> offers) {
        this.title = title;
        this.offers = offers;
    }

    public String getTitle() {
        return title;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        private SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
