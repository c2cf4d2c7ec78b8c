/*
 * Stand-in for Google Play Billing (not the real library): only the members the game calls.
 */
package com.android.billingclient.api;

public final class Purchase {

    private final String purchaseToken;

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always PURCHASED here, while Play Billing can also report a pending purchase.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
