package com.draviza.sdk.event;

/**
 * Codes are plain ints and must stay unique. Declaration order is not numeric order. Values 3, 6,
 * 9–12, 17–18 and 23–41 are unused here.
 */
public class SDKEventKey {

    /**
     * 框架内部事件
     */
    private static final int SDK_EVENT = 0x0000;

    /**
     * Every code is an offset from SDK_EVENT; changing the base shifts all values.
     */
    public static final int ON_INIT_SUCCESS = SDK_EVENT + 1;
    public static final int ON_INIT_FAILED = SDK_EVENT + 2;

    // 退出事件
    public static final int ON_LOGOUT_SUCCESS = SDK_EVENT + 13;
    public static final int ON_LOGOUT_FAILED = SDK_EVENT + 14;
    public static final int ON_EXIT_SUCC = SDK_EVENT + 15;
    public static final int ON_EXIT_CANCELED = SDK_EVENT + 16;

    public static final int ON_ENTER_UI_FAILED = SDK_EVENT + 19;
    public static final int ON_EXECUTE_SUCC = SDK_EVENT + 20;
    public static final int ON_EXECUTE_FAILED = SDK_EVENT + 21;
    public static final int ON_BRIDGE_MESSAGE = SDK_EVENT + 22;

    /**
     * 支付回调事件
     */
    public static final int ON_ORDER_PAY_SUCC = SDK_EVENT + 7;
    public static final int ON_PAY_USER_EXIT = SDK_EVENT + 8;

    /**
     * 登录事件
     */
    public static final int ON_LOGIN_SUCCESS = SDK_EVENT + 4;
    public static final int ON_LOGIN_FAILED = SDK_EVENT + 5;

    /**
     * FACEBOOK 分享回调
     */
    public static final int ON_FACEBOOK_SHARE_SUCCESS = SDK_EVENT + 42;
    public static final int ON_FACEBOOK_SHARE_FAILED = SDK_EVENT + 43;

}
