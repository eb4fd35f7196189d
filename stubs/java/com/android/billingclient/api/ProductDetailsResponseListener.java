// Stand-in for Google Play Billing (com.android.billingclient, not served by any registry here):
// only the members this app calls. It answers unpaid: no purchases, and a purchase flow never
// completes with PURCHASED.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
