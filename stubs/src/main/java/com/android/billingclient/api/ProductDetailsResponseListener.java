/*
 * Stand-in for Google Play Billing (not the real library): only the members the game calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult result, List<ProductDetails> details);
}
