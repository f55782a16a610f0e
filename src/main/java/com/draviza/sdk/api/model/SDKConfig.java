package com.draviza.sdk.api.model;

/**
 * Plain holder with no validation. Setters store values as given, including null or empty strings.
 */
public class SDKConfig {

    /**
     * 启动游戏窗口的配置
     */
    private boolean windowEnable;

    /**
     * Until set, every URL field is null and windowEnable is false, so callers must handle null
     * links.
     */
    private String bhmtUrl;

    /**
     * FacebookApp粉丝团链接
     */
    private String fbAppFansUrl;

    /**
     * Facebook网页社群链接
     */
    private String fbWebFansUrl;

    /**
     * 游戏操作手册页面链接
     */
    private String gameManualUrl;

    public boolean isWindowEnable() {
        return windowEnable;
    }

    public void setWindowEnable(boolean windowEnable) {
        this.windowEnable = windowEnable;
    }

    public String getBhmtUrl() {
        return bhmtUrl;
    }

    public void setBhmtUrl(String bhmtUrl) {
        this.bhmtUrl = bhmtUrl;
    }

    public String getFbAppFansUrl() {
        return fbAppFansUrl;
    }

    public void setFbAppFansUrl(String fbAppFansUrl) {
        this.fbAppFansUrl = fbAppFansUrl;
    }

    public String getFbWebFansUrl() {
        return fbWebFansUrl;
    }

    public void setFbWebFansUrl(String fbWebFansUrl) {
        this.fbWebFansUrl = fbWebFansUrl;
    }

    public String getGameManualUrl() {
        return gameManualUrl;
    }

    public void setGameManualUrl(String gameManualUrl) {
        this.gameManualUrl = gameManualUrl;
    }

}
