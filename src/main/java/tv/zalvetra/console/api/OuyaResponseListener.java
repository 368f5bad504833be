package tv.zalvetra.console.api;

import android.os.Bundle;

/**
 * Receives the answer to one request: a value, a failure or a cancel.
 */
public interface OuyaResponseListener<T> {
    void onSuccess(T result);

    /**
     * optionalData may be null; a RemoteException gives code -1 and a null bundle.
     */
    void onFailure(int errorCode, String errorMessage, Bundle optionalData);

    void onCancel();
}
