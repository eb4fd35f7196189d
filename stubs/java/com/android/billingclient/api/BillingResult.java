// Stand-in for Google Play Billing (com.android.billingclient, not served by any registry here):
// only the members this app calls. It answers unpaid: no purchases, and a purchase flow never
// completes with PURCHASED.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
