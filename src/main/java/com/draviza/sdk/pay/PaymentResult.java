/*
 * Holds one store receipt plus display details, filled in by the payment activity after a
 * purchase. When server verification does not confirm the purchase, it is saved through
 * AccountStore and turned into payment-service extras. Only the order number, receipt, token,
 * signature and channel order id go into those extras; price text, pay time and product name are
 * kept only in the object.
 */
package com.draviza.sdk.pay;

public class PaymentResult {
    /**
     * Server order number; on the Google path it comes from the purchase's developer payload.
     */
    private String orderNum;
    private String payResult;
    private String payToken;
    private String signature;
    private String channelOrderNum;
    /**
     * Currency code, or KRW for OneStore, followed by the amount, for example USD1.99.
     */
    private String priceText;
    /**
     * Google purchase time, or for OneStore the response identifier parsed as a long; stays 0 when
     * never set.
     */
    private long payTime;
    private String productName;

    public PaymentResult() {
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getChannelOrderNum() {
        return channelOrderNum;
    }

    public void setChannelOrderNum(String channelOrderNum) {
        this.channelOrderNum = channelOrderNum;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public long getPayTime() {
        return payTime;
    }

    public void setPayTime(long payTime) {
        this.payTime = payTime;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @Override
    public String toString() {
        // Prints payTime in quotes like the string fields and lists channelOrderNum last.
        return "PaymentResult{" +
                "orderNum='" + orderNum + '\'' +
                ", payResult='" + payResult + '\'' +
                ", payToken='" + payToken + '\'' +
                ", signature='" + signature + '\'' +
                ", priceText='" + priceText + '\'' +
                ", payTime='" + payTime + '\'' +
                ", productName='" + productName + '\'' +
                ", channelOrderNum='" + channelOrderNum + '\'' +
                '}';
    }
}
