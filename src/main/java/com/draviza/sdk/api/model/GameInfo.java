package com.draviza.sdk.api.model;

/**
 * The game's identity, built by DraviZaSdk.initSdk and handed to ApiEndpoints.configure.
 * HttpManager sends every field as a request header, and OkHttp refuses a null header value, so
 * each must be set before the first HttpManager.getInstance().
 */
public class GameInfo {

    private String gameId;
    private String packageId;
    private String gameChannel;
    /**
     * Region code such as "886852" or "000082"; ApiEndpoints picks the base URL from it.
     */
    private String gameRegion;
    private String deviceId;
    /**
     * The app's version, sent as the versionId header.
     */
    private String versionId;
    /**
     * The AppsFlyer id, sent as the adId header.
     */
    private String appsflyerId;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getGameChannel() {
        return gameChannel;
    }

    public void setGameChannel(String gameChannel) {
        this.gameChannel = gameChannel;
    }

    public String getGameRegion() {
        return gameRegion;
    }

    public void setGameRegion(String gameRegion) {
        this.gameRegion = gameRegion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getAppsflyerId() {
        return appsflyerId;
    }

    public void setAppsflyerId(String appsflyerId) {
        this.appsflyerId = appsflyerId;
    }

}
