/*
 * Runs one in-app purchase as a chain of asynchronous steps: connect the billing client, query the
 * INAPP product mapped from the goods id, launch the billing flow, then consume each bought
 * purchase. Any step's failure goes to payFailed. The goods id travels through the lambdas, except
 * from the flow launch to onPurchasesUpdated, where only pendingGoodsId carries it.
 */
package ixdefen.sgfa.innz;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Buys one product from the goods table through Google Play Billing and reports the outcome on the
 * "payCallback" channel: onPaySuccess with the goods id and reward type, or onPayFailed with the
 * goods id and the billing response code.
 */
public class GooglePayManager implements PurchasesUpdatedListener {

    private final static String TAG = "AppActivity";

    private final Activity activity;
    private final BillingClient billingClient;
    /**
     * The only link between launching the flow and its result. A second purchase started before
     * the first returns overwrites it, and both results then carry the later goods id.
     */
    private String pendingGoodsId;

    public GooglePayManager(Activity activity) {
        this.activity = activity;
        // The client's purchase listener is this object, so every billing flow result, whichever
        // call started it, arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Throws JSONException when the JSON has no "goodsId".
     */
    public void launchPurchase(JSONObject nativeInfo) throws JSONException {
        String goodsId = nativeInfo.getString("goodsId");
        String productId = GoogleGoodsUtils.getGoogleGoodsIdByGoodsId(goodsId);
        Log.d(TAG, "launchPurchase->" + goodsId + " productId->" + productId);
        // A new connection is started on every purchase. The setup result arrives asynchronously,
        // and a non-OK setup code is reported with that code.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryAndLaunch(goodsId, productId);
                } else {
                    payFailed(goodsId, result.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnection is only logged: nothing retries and the game receives no
                // callback.
                Log.w(TAG, "billing service disconnected");
            }
        });
    }

    private void queryAndLaunch(String goodsId, String productId) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (result, details) -> {
            // An OK query that finds no product still fails, and the report then carries code OK.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                payFailed(goodsId, result.getResponseCode());
                return;
            }
            pendingGoodsId = goodsId;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details.get(0))
                            .build()))
                    .build();
            // The query callback may run off the main thread, so launching the flow is posted to
            // the UI thread.
            activity.runOnUiThread(() -> billingClient.launchBillingFlow(activity, flowParams));
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        String goodsId = pendingGoodsId;
        // A cancelled flow, or a null purchase list, is reported with the flow's response code.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            payFailed(goodsId, result.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            // Only purchases in the PURCHASED state are consumed. Any other state, such as
            // pending, is reported as failed with the flow's code, which on this path is OK.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                consume(goodsId, purchase);
            } else {
                payFailed(goodsId, result.getResponseCode());
            }
        }
    }

    private void consume(String goodsId, Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // Consuming the token lets the same INAPP product be bought again. Success is reported
        // only once the consume callback returns OK.
        billingClient.consumeAsync(params, (result, token) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                payFailed(goodsId, result.getResponseCode());
                return;
            }
            // The tracked price comes from the goods table as a string parsed to double, and it is
            // always reported in USD.
            TrackEventUtils.trackEventPurchase(GoogleGoodsUtils.getGoogleGoodsIdByGoodsId(goodsId),
                    Double.parseDouble(GoogleGoodsUtils.getPurchasePriceByGoodsId(goodsId)), "USD");
            JSBridge.callJSCallback("payCallback", "onPaySuccess", goodsId, GoogleGoodsUtils.getRewardTypeByGoodsId(goodsId));
        });
    }

    private void payFailed(String goodsId, int responseCode) {
        Log.d(TAG, "pay failed->" + goodsId + " code->" + responseCode);
        JSBridge.callJSCallback("payCallback", "onPayFailed", goodsId, String.valueOf(responseCode));
    }
}
