package com.draviza.sdk.api;

import com.draviza.sdk.api.model.GameInfo;

/**
 * Singleton holding the base URL that configure() picks. Every URL getter appends to baseUrl at
 * call time, so calls made before configure() get the default host.
 */
public class ApiEndpoints {

    /**
     * Stays in effect when configure() is never called or the region code matches none of the
     * cases.
     */
    private String baseUrl = "https://api.gameservice.example/v1";
    private String orderPath = "/orders/";

    private boolean testMode;
    private GameInfo gameInfo;

    private ApiEndpoints() {
        super();
    }

    /**
     * gameInfo and its region must be non-null, because a switch on a null String throws
     * NullPointerException. An unmatched region leaves baseUrl unchanged. A second call does not
     * reset it to the default, so an unknown region keeps the earlier value.
     */
    public void configure(GameInfo gameInfo, boolean testMode) {
        this.gameInfo = gameInfo;
        this.testMode = testMode;

        // testMode is stored before the switch because toggleOrderPath() reads it later.
        if (this.testMode) {
            switch (this.gameInfo.getGameRegion()) {
                case "886852":
                    baseUrl = "https://api.dev.gameservice.example/v1";
                    break;
                case "000086":
                    baseUrl = "https://api.uat.gameservice.example/v1";
                    break;
                case "000083":
                    baseUrl = "https://api.uat.gameservice.example/v1";
                    break;
                case "000082":
                    baseUrl = "https://api.krpartner.example/v1";
                    break;
                case "000001":
                    baseUrl = "https://api.uat.gameservice.example/v1";
                    break;
            }
        } else {
            switch (this.gameInfo.getGameRegion()) {
                case "886852":
                    baseUrl = "https://api.prod.gameservice.example/v1";
                    break;
                case "000086":
                    baseUrl = "https://192.168.1.76:9091/v1";
                    break;
                case "000083":
                    baseUrl = "https://api-en.gameservice-global.example/v1";
                    break;
                case "000082":
                    baseUrl = "https://api.krpartner.example/v1";
                    break;
                case "000001":
                    baseUrl = "https://192.168.1.76:9091/v1";
                    break;
            }
        }
    }

    /**
     * Replaces the base URL that configure() picked, e.g. to reach a server on this machine.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public static ApiEndpoints getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public String getRolesUrl() {
        return baseUrl + "/users/roles";
    }

    public String getClientConfigureUrl() {
        return baseUrl + "/system/client/configure";
    }

    public String getLoginUrl() {
        return baseUrl + "/users/login";
    }

    public String getRegisterUrl() {
        return baseUrl + "/users/register";
    }

    public String getCipherCodeRetrieveUrl() {
        return baseUrl + "/users/ciphercodes/retrieves";
    }

    public String getMobileRetrieveUrl() {
        return baseUrl + "/users/mobiles/retrieves";
    }

    /**
     * Ends with a slash and follows orderPath, so the result changes after toggleOrderPath().
     */
    public String getOrdersBaseUrl() {
        return baseUrl + orderPath;
    }

    /**
     * Flips only in test mode, so two calls restore the original path. Outside test mode it
     * returns the current path unchanged.
     */
    public String toggleOrderPath() {
        if (testMode) {
            if ("/orders/".equals(orderPath)) {
                orderPath = "/ordersTest/";
            } else {
                orderPath = "/orders/";
            }
        }
        return orderPath;
    }

    /**
     * Always "/orders" with no trailing slash; orderPath and toggleOrderPath() do not affect it.
     */
    public String getOrdersUrl() {
        return baseUrl + "/orders";
    }

    public String getCipherCodesUrl() {
        return baseUrl + "/users/ciphercodes";
    }

    /**
     * Ends with a slash so a path segment can be appended; getEmailsUrl() has none.
     */
    public String getEmailsPrefixUrl() {
        return baseUrl + "/users/emails/";
    }

    public String getEmailsUrl() {
        return baseUrl + "/users/emails";
    }

    public String getComplaintsUrl() {
        return baseUrl + "/complaints";
    }

    public String getComplaintDetailUrl() {
        return baseUrl + "/complaints/";
    }

    public String getAccountsUrl() {
        return baseUrl + "/users/accounts";
    }

    public String getReplicationsUrl() {
        return baseUrl + "/complaints/replications";
    }

    public String getReplicationDetailUrl() {
        return baseUrl + "/complaints/replications/";
    }

    public String getFilesTokenUrl() {
        return baseUrl + "/system/client/filesToken";
    }

    public String getMobileUrl() {
        return baseUrl + "/users/mobiles/";
    }

    public String getRefreshTokenUrl() {
        return baseUrl + "/users/refresh_token";
    }

    public String getExpPackagesUrl() {
        return baseUrl + "/users/exppackages";
    }
    public String getExpPackageReportUrl() {
        return baseUrl + "/users/exppackages/report";
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance() call, and class initialisation
     * makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final ApiEndpoints INSTANCE = new ApiEndpoints();
    }

}
