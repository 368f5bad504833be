/*
 * Sets out what a store backend gives OuyaFacade: setup from a context and bundle, one Runnable
 * per kind of request, handling of activity results, and a queue processor that runs those
 * Runnables. Request Runnables share RequestRunnable, which calls the backend's startRequest and
 * routes its answer to the caller's listener. The factory keeps the facade that made it and each
 * queue processor keeps its factory, so a backend can reach one from the other.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.Collection;
import java.util.List;

/**
 * Builds the store's requests for an OuyaFacade and the queue that runs them.
 */
abstract class RequestFactory {
    final OuyaFacade facade;

    RequestFactory(OuyaFacade facade) {
        this.facade = facade;
    }

    abstract void init(Context context, Bundle bundle);

    abstract Runnable createProductListRequest(Activity activity, List<Purchasable> purchasables, OuyaResponseListener<List<Product>> listener);

    abstract Runnable createGamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> listener);

    abstract Runnable createGamerUuidRequest(Activity activity, OuyaResponseListener<String> listener);

    abstract Runnable createPurchaseRequest(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener);

    abstract Runnable createReceiptListRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> listener);

    abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    abstract RequestQueueProcessor createRequestQueueProcessor();

    /**
     * OuyaFacade adds every request here and forwards processRequests and isProcessingRequests to
     * it; OuyaFacadeTest expects requests to answer in the order added and to wait while
     * processing is off.
     */
    abstract static class RequestQueueProcessor {
        final RequestFactory requestFactory;

        RequestQueueProcessor(RequestFactory requestFactory) {
            this.requestFactory = requestFactory;
        }

        public abstract void processAllRequests();

        public abstract void addToQueue(Runnable r);

        public abstract boolean isProcessingRequests();

        public abstract void processRequests(boolean enabled);
    }

    /**
     * One request: run() starts it, and its answer goes to the listener through postSuccess,
     * postFailure or postCancel.
     */
    abstract static class RequestRunnable<T> implements Runnable {
        final Activity activity;
        private final OuyaResponseListener<T> listener;

        RequestRunnable(Activity activity, OuyaResponseListener<T> listener) {
            this.activity = activity;
            this.listener = listener;
        }

        /**
         * A backend's subclass starts its store call here and answers through the post methods; a
         * RemoteException it throws is answered for it by run.
         */
        abstract void startRequest() throws RemoteException;

        /**
         * Turns a RemoteException into a failure with code -1, the exception's message and no
         * bundle, so the listener still gets an answer; other exceptions are not caught here.
         */
        @Override
        public void run() {
            try {
                startRequest();
            } catch (RemoteException e) {
                postFailure(-1, e.getMessage(), null);
            }
        }

        /**
         * The cast to T is unchecked and erased, so a value of the wrong type passes here and
         * fails with ClassCastException only where the listener's code uses it as its own type.
         */
        @SuppressWarnings("unchecked")
        protected void postSuccess(Object value) {
            listener.onSuccess((T) value);
        }

        protected void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
            listener.onFailure(errorCode, errorMessage, optionalData);
        }

        protected void postCancel() {
            listener.onCancel();
        }
    }

    /**
     * Each subclass below fixes T to the listener type of one factory method, so its answer must
     * be a List of Product, a GamerInfo, a String, a PurchaseResult or a Collection of Receipt.
     */
    abstract static class ProductListRequestRunnable extends RequestRunnable<List<Product>> {
        ProductListRequestRunnable(Activity activity, List<Purchasable> purchasables, OuyaResponseListener<List<Product>> listener) {
            super(activity, listener);
        }
    }

    abstract static class GamerInfoRequestRunnable extends RequestRunnable<GamerInfo> {
        GamerInfoRequestRunnable(Activity activity, OuyaResponseListener<GamerInfo> listener) {
            super(activity, listener);
        }
    }

    abstract static class GamerUuidRequestRunnable extends RequestRunnable<String> {
        GamerUuidRequestRunnable(Activity activity, OuyaResponseListener<String> listener) {
            super(activity, listener);
        }
    }

    abstract static class PurchaseRequestRunnable extends RequestRunnable<PurchaseResult> {
        /**
         * Kept so startRequest can read the product and order ids to buy.
         */
        final Purchasable purchasable;

        PurchaseRequestRunnable(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener) {
            super(activity, listener);
            this.purchasable = purchasable;
        }
    }

    abstract static class ReceiptListRequestRunnable extends RequestRunnable<Collection<Receipt>> {
        ReceiptListRequestRunnable(Activity activity, OuyaResponseListener<Collection<Receipt>> listener) {
            super(activity, listener);
        }
    }
}
