/*
 * Lists the payment channel names that the pay_way parameter is compared against; the payment
 * activity branches on google and onestore.
 */
package com.draviza.sdk.pay;

/**
 *
 * 〈支付方式〉
 *
 */
public class PayWay {

    public static final String PAY_WAY_ALIPAY = "alipay";
    public static final String PAY_WAY_WX = "weixin";
    public static final String PAY_WAY_GOOGLE = "google";
    public static final String PAY_WAY_ONESTORE = "onestore";
}
