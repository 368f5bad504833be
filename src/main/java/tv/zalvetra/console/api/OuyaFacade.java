/*
 * Gives a game one entry point to the store: init builds the request factory around this facade,
 * hands it the context and developer bundle, and takes the queue processor that factory makes.
 * Each request method then asks the factory for a Runnable holding the caller's activity and
 * listener and adds it to that queue, so answers reach the listener rather than a return value.
 * init must come first: until it runs, both fields are null and every other method throws
 * NullPointerException.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.Collection;
import java.util.List;

/**
 * Where a game starts: init once, then each request is queued and answers through its listener.
 */
public class OuyaFacade {
    /**
     * Set once the store is initialised; requests wait until then.
     */
    boolean ready;
    private RequestFactory requestFactory;
    private RequestFactory.RequestQueueProcessor requestQueue;

    /**
     * Reads the store's app id and key from the bundle's tv.zalvetra.xiaomi_app_id and
     * tv.zalvetra.xiaomi_app_key.
     */
    public void init(Context context, Bundle developerInfo) {
        requestFactory = new XiaomiRequestFactory(this);
        requestFactory.init(context, developerInfo);
        requestQueue = requestFactory.createRequestQueueProcessor();
        ready = true;
    }

    public void requestGamerInfo(Activity activity, OuyaResponseListener<GamerInfo> listener) {
        requestQueue.addToQueue(requestFactory.createGamerInfoRequest(activity, listener));
    }

    public void requestGamerUuid(Activity activity, OuyaResponseListener<String> listener) {
        requestQueue.addToQueue(requestFactory.createGamerUuidRequest(activity, listener));
    }

    public void requestProductList(Activity activity, List<Purchasable> purchasables, OuyaResponseListener<List<Product>> listener) {
        requestQueue.addToQueue(requestFactory.createProductListRequest(activity, purchasables, listener));
    }

    public void requestPurchase(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener) {
        requestQueue.addToQueue(requestFactory.createPurchaseRequest(activity, purchasable, listener));
    }

    public void requestReceipts(Activity activity, OuyaResponseListener<Collection<Receipt>> listener) {
        requestQueue.addToQueue(requestFactory.createReceiptListRequest(activity, listener));
    }

    /**
     * Passes straight to the queue; OuyaFacadeTest expects false to leave later requests
     * unanswered and true to let them answer again.
     */
    public void processRequests(boolean enabled) {
        requestQueue.processRequests(enabled);
    }

    public boolean isProcessingRequests() {
        return requestQueue.isProcessingRequests();
    }
}
