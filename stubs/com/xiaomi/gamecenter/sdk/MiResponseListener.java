/*
 * Stand-in for the Xiaomi game center SDK's answer to a store query.
 */
package com.xiaomi.gamecenter.sdk;

import org.json.JSONObject;

public abstract class MiResponseListener {
    protected abstract void onComplete(int code, JSONObject data);

    protected abstract void onError(int error, JSONObject data);
}
