package com.draviza.sdk.api.model;

/**
 * Result handed to the game with the pay events (7 and 8): a status code, a message and, on
 * success, the purchase as data.
 */
public class ResultModel {

    /**
     * The status code setFailCode() sets, for failures that carry no code of their own.
     */
    private static final int FAIL_CODE = -1;

    private int statusCode;
    private String msg;
    private Object data;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setFailCode() {
        this.statusCode = FAIL_CODE;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ResultModel{" +
                "statusCode=" + statusCode +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
