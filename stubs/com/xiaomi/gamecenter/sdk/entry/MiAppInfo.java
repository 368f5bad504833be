/*
 * Stand-in for the Xiaomi game center SDK's app settings.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
    private String appId;
    private String appKey;
    private MiGameType appType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public MiGameType getAppType() {
        return appType;
    }

    public void setAppType(MiGameType appType) {
        this.appType = appType;
    }
}
