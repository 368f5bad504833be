/*
 * Stand-in for the Xiaomi game center SDK, which can't be had here: it plays the store's side at once,
 * on the caller's thread, from the account, catalogue and codes that a caller sets below.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiCommplatform {
    /** The pay answer unless a test sets another: the player did not pay. */
    public static final int UNPAID = -18006;

    /** The account that miLogin signs in. */
    public static MiAccountInfo account;
    /** miLogin's answer code: 0 signs in, anything else (-12, -102, ...) does not. */
    public static int loginCode;
    /** The store's products: JSON objects with productCode, type, name, description, currencyCode, price. */
    public static JSONArray catalogue = new JSONArray();
    /** For tests only: when set, getProducts and getPurchases answer code -1 with this message object. */
    public static JSONObject errorAnswer;
    private static int payCode = UNPAID;
    private static JSONArray purchases = new JSONArray();
    private static MiCommplatform instance;

    private final MiAppInfo appInfo;

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static void Init(Context context, MiAppInfo appInfo) {
        instance = new MiCommplatform(appInfo);
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    /** For tests only: the answer that the next purchases get. */
    public static void setPayCode(int code) {
        payCode = code;
    }

    /** Back to a store with no instance, account, catalogue, error answer or purchases, that answers unpaid. */
    public static void reset() {
        instance = null;
        account = null;
        loginCode = 0;
        catalogue = new JSONArray();
        errorAnswer = null;
        payCode = UNPAID;
        purchases = new JSONArray();
    }

    public MiAppInfo getAppInfo() {
        return appInfo;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        listener.finishLoginProcess(loginCode, loginCode == 0 ? account : null);
    }

    public void getProducts(Activity activity, JSONArray productIds, MiResponseListener listener) {
        if (errorAnswer != null) {
            listener.onComplete(-1, errorAnswer);
            return;
        }
        JSONArray products = new JSONArray();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject product = catalogue.optJSONObject(i);
            for (int j = 0; j < productIds.length(); j++) {
                if (product.optString("productCode").equals(productIds.optString(j))) {
                    products.put(product);
                    break;
                }
            }
        }
        listener.onComplete(0, wrap("products", products));
    }

    public void miUniPayOffline(Activity activity, MiBuyInfoOffline info, OnPayProcessListener listener) {
        if (payCode == 0 || payCode == -18005) {
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("productCode", info.getProductCode());
                purchase.put("orderId", info.getCpOrderId());
                purchase.put("purchaseDate", System.currentTimeMillis());
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject product = catalogue.optJSONObject(i);
                    if (info.getProductCode().equals(product.optString("productCode"))) {
                        double price = product.optDouble("price", 0);
                        purchase.put("price", price);
                        purchase.put("priceInCents", Math.round(price * 100));
                        purchase.put("currencyCode", product.optString("currencyCode"));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            purchases.put(purchase);
        }
        listener.finishPayProcess(payCode);
    }

    public void getPurchases(Activity activity, MiResponseListener listener) {
        if (errorAnswer != null) {
            listener.onComplete(-1, errorAnswer);
        } else if (purchases.length() == 0) {
            listener.onComplete(1008, null);
        } else {
            listener.onComplete(0, wrap("purchases", purchases));
        }
    }

    private static JSONObject wrap(String name, JSONArray array) {
        try {
            return new JSONObject().put(name, array);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
