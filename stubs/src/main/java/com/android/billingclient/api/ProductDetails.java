/*
 * Stand-in for Google Play Billing (not the real library): only the members the game calls.
 */
package com.android.billingclient.api;

public final class ProductDetails {

    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
