/*
 * Connects the request factory to the Xiaomi game center SDK. init registers the app id and key
 * taken from a metadata bundle. Each create method wraps a store-specific request in a
 * LoginRunnable, which logs the user in once before it runs the request. Requests pass through a
 * queue that drains on the main thread and starts the next request only after the current one
 * calls onRequestFinished, which each request class calls from its deliver, postFailure and
 * postCancel methods. Login results are stored in the shared fields uuid, username and gamerJson,
 * which the gamer-info, uuid and receipt requests read.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.MiResponseListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class XiaomiRequestFactory extends RequestFactory {
    private static void logDebug(String message) {
        logDebugWithThrowable(message, null);
    }

    /**
     * Writes only when the "OUYA-XRF" tag is enabled at DEBUG level, so the message string is
     * built but discarded otherwise; a null throwable selects the two-argument form.
     */
    private static void logDebugWithThrowable(String message, Throwable t) {
        if (Log.isLoggable("OUYA-XRF", Log.DEBUG)) {
            if (t != null) {
                Log.d("OUYA-XRF", message, t);
            } else {
                Log.d("OUYA-XRF", message);
            }
        }
    }

    /**
     * The login callback fills uuid, username and gamerJson together; a non-null gamerJson is what
     * every request uses as the sign that the user is logged in.
     */
    String uuid;
    String username;
    String gamerJson;
    /**
     * Guarded by requestLock: set to true when drainTask starts an item, and cleared by
     * onRequestFinished once that item reports success, failure or cancel.
     */
    private boolean requestInProgress;
    private final Object requestLock = new Object();
    /**
     * Bound to the main looper, so queue draining, login retries and the wrapped requests all run
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by init from the metadata bundle and passed to the SDK there.
     */
    private String xiaomiAppId;
    private String xiaomiAppKey;

    XiaomiRequestFactory(OuyaFacade facade) {
        super(facade);
    }

    /**
     * Queues requests and releases them one at a time through drainTask, which is posted to the
     * main handler rather than run on the caller's thread.
     */
    class RequestQueue extends RequestFactory.RequestQueueProcessor {
        /**
         * Starts as true, so items added before any processRequests call are drained at once.
         */
        private boolean processingEnabled = true;
        private boolean queueRunning;
        /**
         * Kept in FIFO order and guarded by its own monitor; drainTask takes requestLock first and
         * then this list, and no code here takes them in the reverse order.
         */
        private final List<Runnable> pendingRequests = new LinkedList<Runnable>();

        // Runs one queued request at a time, waiting while another request is still in progress
        private Runnable drainTask = new Runnable() {
            @Override
            public void run() {
                synchronized (requestLock) {
                    // While an earlier request has not called onRequestFinished, the task reposts
                    // itself and tries again on a later loop turn instead of blocking the main
                    // thread.
                    if (requestInProgress) {
                        mainHandler.post(this);
                    } else {
                        Runnable request = null;
                        synchronized (pendingRequests) {
                            if (pendingRequests.size() > 0) {
                                request = pendingRequests.remove(0);
                            }
                        }

                        if (request != null) {
                            // The flag is set before run so that any later onRequestFinished
                            // clears it; Java monitors are reentrant, so a completion reported on
                            // this thread while requestLock is held does not deadlock.
                            requestInProgress = true;
                            logDebug("Processing single item");
                            request.run();
                        }

                        synchronized (pendingRequests) {
                            // When processing is disabled the task neither reposts nor resets
                            // queueRunning; items stay queued until processRequests(true) posts
                            // the task again.
                            if (processingEnabled) {
                                if (pendingRequests.size() == 0) {
                                    logDebug("..No more items to process");
                                    queueRunning = false;
                                } else {
                                    logDebug("..More items in queue.");
                                    mainHandler.post(drainTask);
                                }
                            }
                        }
                    }
                }
            }
        };

        public RequestQueue(RequestFactory requestFactory) {
            super(requestFactory);
        }

        /**
         * Left empty because draining is driven only by addToQueue and processRequests through the
         * handler.
         */
        @Override
        public void processAllRequests() {
        }

        @Override
        public void addToQueue(final Runnable r) {
            synchronized (pendingRequests) {
                pendingRequests.add(r);
                logDebug("Adding item to queue");
                // A new item triggers a drain only while processing is enabled; otherwise it waits
                // in the list.
                if (processingEnabled && !queueRunning) {
                    mainHandler.post(drainTask);
                }
            }
        }

        @Override
        public boolean isProcessingRequests() {
            return processingEnabled;
        }

        @Override
        public void processRequests(boolean enabled) {
            synchronized (pendingRequests) {
                processingEnabled = enabled;
                if (processingEnabled && !queueRunning) {
                    mainHandler.post(drainTask);
                } else if (!processingEnabled) {
                    // Removes drain passes that are posted but have not run yet; a pass that is
                    // already running still finishes its current item.
                    mainHandler.removeCallbacks(drainTask);
                }
            }
        }
    }

    /**
     * Lets the next drainTask pass start the following item; each request class calls this after
     * handing its result to the base class.
     */
    private void onRequestFinished() {
        synchronized (requestLock) {
            requestInProgress = false;
            logDebug("Finished processing request");
        }
    }

    @Override
    void init(Context context, Bundle bundle) {
        // The bundle must be non-null; a missing key yields a null id or key, which is still
        // passed on to MiAppInfo.
        xiaomiAppId = bundle.getString("tv.zalvetra.xiaomi_app_id");
        xiaomiAppKey = bundle.getString("tv.zalvetra.xiaomi_app_key");

        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(xiaomiAppId);
        appInfo.setAppKey(xiaomiAppKey);
        // Registered as an offline game, which matches the miUniPayOffline call used by
        // PurchaseRequest.
        appInfo.setAppType(MiGameType.offline);
        MiCommplatform.Init(context, appInfo);
    }

    <T> Runnable wrapRequest(Activity activity, RequestRunnable<T> runnable) {
        return new LoginRunnable<T>(this, facade, activity, runnable);
    }

    @Override
    Runnable createProductListRequest(Activity activity, List<Purchasable> purchasables, OuyaResponseListener<List<Product>> listener) {
        return wrapRequest(activity, new ProductsRequest(activity, purchasables, listener));
    }

    @Override
    Runnable createGamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> listener) {
        return wrapRequest(activity, new GamerInfoRequest(activity, listener));
    }

    @Override
    Runnable createGamerUuidRequest(Activity activity, OuyaResponseListener<String> listener) {
        return wrapRequest(activity, new UserIdRequest(activity, listener));
    }

    @Override
    Runnable createPurchaseRequest(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener) {
        return wrapRequest(activity, new PurchaseRequest(activity, purchasable, listener));
    }

    @Override
    Runnable createReceiptListRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> listener) {
        return wrapRequest(activity, new PurchasesRequest(activity, listener));
    }

    /**
     * Always returns false, because the SDK reports results through listeners rather than activity
     * results.
     */
    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    RequestQueueProcessor createRequestQueueProcessor() {
        return new RequestQueue(this);
    }

    /**
     * Ensures a login has happened, then posts the wrapped request to the main handler; login
     * failures are reported through that request.
     */
    private static class LoginRunnable<T> implements Runnable {
        /**
         * Both fields are static, so at most one login runs at a time across all instances, even
         * across factories.
         */
        private static final Object loginLock = new Object();
        /**
         * The runnable that currently owns the login, or null; others repost themselves until it
         * is released.
         */
        private static Object activeLoginRunnable;

        private final XiaomiRequestFactory factory;
        private final OuyaFacade facade;
        private final RequestRunnable<T> request;
        private final Activity activity;

        public LoginRunnable(XiaomiRequestFactory factory, OuyaFacade facade, Activity activity, RequestRunnable<T> request) {
            this.factory = factory;
            this.request = request;
            this.activity = activity;
            this.facade = facade;
        }

        private void postSelf() {
            factory.mainHandler.post(this);
        }

        @Override
        public void run() {
            // The unlocked check only defers cheaply, and the ownership test is repeated under
            // loginLock before a login starts; a runnable that already owns the login passes
            // through.
            if (!facade.ready || (activeLoginRunnable != null && activeLoginRunnable != this)) {
                postSelf();
                return;
            }
            // A null gamerJson means no successful login yet, so this runnable claims ownership
            // and starts miLogin.
            if (factory.gamerJson == null) {
                synchronized (loginLock) {
                    if (activeLoginRunnable != null) {
                        postSelf();
                        return;
                    }
                    activeLoginRunnable = this;

                    MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
                        public void finishLoginProcess(int code, MiAccountInfo account) {
                            logDebug("LoginWrapper finished login process");

                            // With code 0, a uid of 123 and a nickname "abc", gamerJson becomes
                            // {"gamer":{"uuid":"123","username":"abc"}}, the form that
                            // GamerInfoRequest parses.
                            if (code == 0) {
                                factory.uuid = Long.toString(account.getUid());
                                factory.username = account.getNikename();
                                JSONObject gamerObj = new JSONObject();
                                try {
                                    gamerObj.put("uuid", factory.uuid);
                                    gamerObj.put("username", factory.username);
                                    JSONObject root = new JSONObject();
                                    root.put("gamer", gamerObj);
                                    factory.gamerJson = root.toString();
                                } catch (JSONException e) {
                                    factory.gamerJson = null;
                                }
                                // Ownership is kept on purpose: the reposted run passes the check
                                // because activeLoginRunnable is this instance, finds gamerJson
                                // set and posts the request, and that branch then clears
                                // ownership.
                                postSelf();
                                return;
                            } else if (code == -12) {
                                // Cancel and failure go through the wrapped request, whose
                                // overrides also call onRequestFinished, so the queue moves on
                                // even though the request never ran.
                                request.postCancel();
                            } else if (code == -102 || code == -103) {
                                request.postFailure(code, "Unable to login to Mi account", null);
                            } else {
                                request.postFailure(code, "Unknown error", null);
                            }

                            // Releases the login only on non-success codes, so another waiting
                            // runnable can try again.
                            activeLoginRunnable = null;
                        }
                    });
                }
            } else {
                logDebug("LoginWrapper - already logged in, running wrapped request");
                // The request is posted rather than run inline, so its startRequest runs on a
                // later main loop turn.
                factory.mainHandler.post(request);
                // This runs for the owner after a login as well as for runnables that never owned
                // one; in the second case the field is already null.
                activeLoginRunnable = null;
            }
        }
    }

    private class ProductsRequest extends RequestFactory.ProductListRequestRunnable {
        /**
         * Built in the constructor from each purchasable's productId, in list order, and sent to
         * getProducts as-is.
         */
        private JSONArray productIds = new JSONArray();

        @Override
        protected void postSuccess(Object value) {
            // Routes base-class success through deliverProducts so that the queue is released as
            // well.
            deliverProducts((List<Product>) value);
        }

        public ProductsRequest(Activity a, List<Purchasable> purchasables, OuyaResponseListener<List<Product>> listener) {
            super(a, purchasables, listener);

            for (Purchasable p : purchasables) {
                productIds.put(p.productId);
            }
        }

        @Override
        void startRequest() throws RemoteException {
            logDebug("getProducts starting!");
            MiCommplatform.getInstance().getProducts(activity, productIds, new MiResponseListener() {

                @Override
                protected void onComplete(int code, JSONObject data) {
                    logDebug("getProducts received code: " + code);

                    // The result code is not checked; any data that holds a products array is
                    // parsed as a product list.
                    if (data != null && data.optJSONArray("products") != null) {
                        List<Product> products = new ArrayList<Product>();
                        JSONArray dataArray = data.optJSONArray("products");
                        int len = dataArray.length();

                        try {
                            for (int i = 0; i < len; ++i) {
                                JSONObject obj = dataArray.optJSONObject(i);
                                products.add(parseProduct(obj));
                            }
                            deliverProducts(products);
                        } catch (NumberFormatException e) {
                            postFailure(3002, e.getMessage(), null);
                        }
                    } else {
                        postFailure(3002, "General Error", null);
                    }
                }

                @Override
                protected void onError(int error, JSONObject data) {
                    Log.e("OUYA-XRF", "getProducts onError received code: " + error);
                    // The SDK error code is passed through unchanged as the failure code.
                    postFailure(error, "General Error: " + error, null);
                }

            });
        }

        /**
         * Any type label other than the three matched ones, including a missing one, gives
         * UNKNOWN. The price string is parsed as a double, so "4.99" becomes 4.99, while an empty
         * or missing price throws NumberFormatException. The parsed value is passed in both price
         * positions of Product, with 0 and 0.0 in the others.
         */
        private Product parseProduct(JSONObject obj) throws NumberFormatException {
            String productId = obj.optString("productCode");
            // Map the store's type label onto Product.Type
            String type = obj.optString("type");
            String name = obj.optString("name");
            String description = obj.optString("description");
            String currencyCode = obj.optString("currencyCode");
            String price = obj.optString("price");
            Product.Type parsedType = Product.Type.UNKNOWN;
            if ("consumable".equalsIgnoreCase(type)) {
                parsedType = Product.Type.CONSUMABLE;
            } else if ("entitlement".equalsIgnoreCase(type)) {
                parsedType = Product.Type.ENTITLEMENT;
            } else if ("subscription".equalsIgnoreCase(type)) {
                parsedType = Product.Type.SUBSCRIPTION;
            }

            double p = Double.parseDouble(price);
            return new Product(productId, name, 0, p, currencyCode, p, 0.0, description, null, parsedType);
        }

        protected void deliverProducts(List<Product> products) {
            super.postSuccess(products);
            onRequestFinished();
        }

        @Override
        protected void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
            onRequestFinished();
        }

        @Override
        protected void postCancel() {
            super.postCancel();
            onRequestFinished();
        }
    }

    private class GamerInfoRequest extends RequestFactory.GamerInfoRequestRunnable {
        @Override
        protected void postSuccess(Object value) {
            deliverGamerInfo((GamerInfo) value);
        }

        public GamerInfoRequest(Activity a, OuyaResponseListener<GamerInfo> listener) {
            super(a, listener);
        }

        @Override
        void startRequest() throws RemoteException {
            // Does not call the SDK; the user data comes from the JSON that the login callback
            // cached.
            if (gamerJson != null) {
                try {
                    JSONObject outerObj = new JSONObject(gamerJson);
                    JSONObject gamerObj = outerObj.getJSONObject("gamer");
                    // Missing uuid or username fields become empty strings, but a missing "gamer"
                    // object throws and is reported as failure -1.
                    String uuid = gamerObj.optString("uuid", "");
                    String username = gamerObj.optString("username", "");
                    deliverGamerInfo(new GamerInfo(uuid, username));
                } catch (JSONException e) {
                    Log.e("OUYA-XRF", "Exception parsing gamer info", e);
                    postFailure(-1, e.getMessage(), null);
                }
            } else {
                postFailure(-1, "Not logged in", null);
            }
        }

        protected void deliverGamerInfo(GamerInfo g) {
            super.postSuccess(g);
            onRequestFinished();
        }

        @Override
        protected void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
            onRequestFinished();
        }

        @Override
        protected void postCancel() {
            super.postCancel();
            onRequestFinished();
        }
    }

    /**
     * Returns the cached uuid field; gamerJson is checked only as a sign that login succeeded.
     */
    private class UserIdRequest extends RequestFactory.GamerUuidRequestRunnable {
        @Override
        protected void postSuccess(Object value) {
            deliverUserId((String) value);
        }

        public UserIdRequest(Activity a, OuyaResponseListener<String> listener) {
            super(a, listener);
        }

        @Override
        void startRequest() throws RemoteException {
            if (gamerJson != null) {
                deliverUserId(uuid);
            } else {
                postFailure(-1, "Not logged in", null);
            }
        }

        protected void deliverUserId(String s) {
            super.postSuccess(s);
            onRequestFinished();
        }

        @Override
        protected void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
            onRequestFinished();
        }

        @Override
        protected void postCancel() {
            super.postCancel();
            onRequestFinished();
        }
    }

    private class PurchaseRequest extends RequestFactory.PurchaseRequestRunnable {
        /**
         * Captured at construction and reused as the CP order id and in the PurchaseResult.
         */
        final String orderId;

        @Override
        protected void postSuccess(Object value) {
            deliverResult((PurchaseResult) value);
        }

        PurchaseRequest(Activity a, Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener) {
            super(a, purchasable, listener);
            orderId = purchasable.getOrderId();
        }

        @Override
        void startRequest() throws RemoteException {
            MiBuyInfoOffline info = new MiBuyInfoOffline();
            info.setCpOrderId(orderId);
            info.setProductCode(purchasable.getProductId());
            // Always requests a count of one unit per purchase.
            info.setCount(1);
            MiCommplatform.getInstance().miUniPayOffline(activity, info, new OnPayProcessListener() {

                @Override
                public void finishPayProcess(int code) {
                    logDebug("miUniPayOffline received code: " + code);
                    // Both 0 and -18005 count as success; the code is stored in the PurchaseResult
                    // so callers can tell the two apart. -18004 is reported as a cancel, and any
                    // other code is passed through as a failure.
                    if (code == 0 || code == -18005) {
                        PurchaseResult result = new PurchaseResult(code, orderId, purchasable.getProductId());
                        deliverResult(result);
                    } else if (code == -18004) {
                        postCancel();
                    } else {
                        postFailure(code, "An error occurred", null);
                    }
                }

            });
        }

        protected void deliverResult(PurchaseResult result) {
            super.postSuccess(result);
            onRequestFinished();
        }

        @Override
        protected void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
            onRequestFinished();
        }

        @Override
        protected void postCancel() {
            super.postCancel();
            onRequestFinished();
        }
    }

    /**
     * Code 1008 yields an empty receipt list instead of a failure, whether it arrives in
     * onComplete or onError.
     */
    private class PurchasesRequest extends RequestFactory.ReceiptListRequestRunnable {
        @Override
        protected void postSuccess(Object value) {
            deliverReceipts((Collection<Receipt>) value);
        }

        PurchasesRequest(Activity a, OuyaResponseListener<Collection<Receipt>> listener) {
            super(a, listener);
        }

        @Override
        void startRequest() throws RemoteException {
            logDebug("getPurchases starting!");
            MiCommplatform.getInstance().getPurchases(activity, new MiResponseListener() {

                @Override
                protected void onComplete(int code, JSONObject data) {
                    logDebug("getPurchases received code: " + code);
                    List<Receipt> receipts = new ArrayList<Receipt>();

                    // Checked before the data, so a 1008 response delivers an empty list even if
                    // it carries purchases.
                    if (code == 1008) {
                        deliverReceipts(receipts);
                    } else if (data != null && data.optJSONArray("purchases") != null) {
                        JSONArray dataArray = data.optJSONArray("purchases");
                        int len = dataArray.length();

                        try {
                            for (int i = 0; i < len; ++i) {
                                JSONObject obj = dataArray.optJSONObject(i);
                                receipts.add(parsePurchase(obj));
                            }

                            deliverReceipts(receipts);
                        } catch (ParseException e) {
                            // A bad entry, such as one without orderId, fails the whole list with
                            // code 3002.
                            postFailure(3002, e.getMessage(), null);
                        } catch (JSONException e) {
                            postFailure(3002, e.getMessage(), null);
                        }

                    } else {
                        postFailure(3002, "General error", null);
                    }
                }

                @Override
                protected void onError(int error, JSONObject data) {
                    if (error == 1008) {
                        List<Receipt> receipts = new ArrayList<Receipt>();
                        deliverReceipts(receipts);
                    } else {
                        Log.e("OUYA-XRF", "getPurchases onError received code: " + error);
                        postFailure(error, "General Error: " + error, null);
                    }
                }

            });
        }

        /**
         * orderId is required and throws JSONException if absent. Other fields fall back to
         * defaults: currency "USD", priceInCents 0, price 0. purchaseDate is read as epoch
         * milliseconds and stays null when absent. cancellationDate is always Date(0). For
         * {"orderId":"A1","purchaseDate":1000} the receipt has a date one second after the epoch,
         * prices of 0, and the uuid from login.
         */
        private Receipt parsePurchase(JSONObject obj) throws JSONException, ParseException {
            Date purchaseDate = null;
            Date cancellationDate = new Date(0);

            if (obj.has("purchaseDate")) {
                purchaseDate = new Date(obj.getLong("purchaseDate"));
            }

            String productId = obj.optString("productCode");
            String orderId = obj.getString("orderId");
            String currencyCode = obj.optString("currencyCode", "USD");
            int priceInCents = obj.optInt("priceInCents", 0);
            double price = obj.optDouble("price", 0);
            return new Receipt(productId, priceInCents, purchaseDate, cancellationDate, uuid, orderId, price, currencyCode);
        }

        /**
         * Hands the receipts to the base class and then releases the queue for the next request.
         */
        protected void deliverReceipts(Collection<Receipt> receipts) {
            super.postSuccess(receipts);
            onRequestFinished();
        }

        @Override
        protected void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            super.postFailure(errorCode, errorMessage, optionalData);
            onRequestFinished();
        }

        @Override
        protected void postCancel() {
            super.postCancel();
            onRequestFinished();
        }
    }
}
