/*
 * Keeps a fixed product table keyed by goods ID, with a store product ID, reward type and two
 * prices for each entry, and looks up single fields. Each lookup returns the field as text. When
 * the ID is missing, it logs the error and returns the given goods ID itself.
 */
package ixdefen.sgfa.innz;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGoodsUtils {

    private final static String TAG = "AppActivity";

    /**
     * Built once when the class is initialized and shared by every lookup method.
     */
    private final static JSONObject PRODUCT_JSON = buildProdcutData();

    /**
     * Each call builds a new, independent table; on an exception it returns whatever entries were
     * added before it.
     */
    public static JSONObject buildProdcutData() {
        JSONObject result = new JSONObject();
        try {
            JSONObject innz10 = new JSONObject();
            innz10.put("reward_type", "weekly");
            innz10.put("gpay", "ixdefen.sgfa.innz10");
            innz10.put("purchase_price", 15);
            innz10.put("original_price", 15);

            result.put("ixdefen.sgfa.innz10", innz10);

            JSONObject innz11 = new JSONObject();
            innz11.put("reward_type", "monthly");
            innz11.put("gpay", "ixdefen.sgfa.innz11");
            innz11.put("purchase_price", 21);
            innz11.put("original_price", 50);

            result.put("ixdefen.sgfa.innz11", innz11);

            JSONObject innz12 = new JSONObject();
            innz12.put("reward_type", "monthly");
            innz12.put("gpay", "ixdefen.sgfa.innz12");
            innz12.put("purchase_price", 50);
            innz12.put("original_price", 50);

            result.put("ixdefen.sgfa.innz12", innz12);

            JSONObject innz09 = new JSONObject();
            innz09.put("reward_type", "halloween1");
            innz09.put("gpay", "ixdefen.sgfa.innz09");
            innz09.put("purchase_price", 8);
            innz09.put("original_price", 8);

            result.put("ixdefen.sgfa.innz09", innz09);

            JSONObject innz13 = new JSONObject();
            innz13.put("reward_type", "halloween2");
            innz13.put("gpay", "ixdefen.sgfa.innz13");
            innz13.put("purchase_price", 15);
            innz13.put("original_price", 15);

            result.put("ixdefen.sgfa.innz13", innz13);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    static String getGoogleGoodsIdByGoodsId(String goodsId) {
        try {
            // getJSONObject throws JSONException for an unknown ID, which the catch below handles.
            JSONObject goods = PRODUCT_JSON.getJSONObject(goodsId);
            return goods.getString("gpay");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            // On a miss the input comes back, e.g. "x" gives "x", so the caller cannot tell a miss
            // from a hit by the type of the value.
            return goodsId;
        }
    }

    static String getOriginalPriceByGoodsId(String goodsId) {
        try {
            JSONObject goods = PRODUCT_JSON.getJSONObject(goodsId);
            // getString turns the stored number into text, e.g. 50 gives "50"; on a miss the goods
            // ID is returned instead of a price.
            return goods.getString("original_price");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return goodsId;
        }
    }

    static String getPurchasePriceByGoodsId(String goodsId) {
        try {
            JSONObject goods = PRODUCT_JSON.getJSONObject(goodsId);
            return goods.getString("purchase_price");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return goodsId;
        }
    }

    static String getRewardTypeByGoodsId(String goodsId) {
        try {
            JSONObject goods = PRODUCT_JSON.getJSONObject(goodsId);
            // Reward types in the table are "weekly", "monthly", "halloween1" and "halloween2".
            return goods.getString("reward_type");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return goodsId;
        }
    }
}
