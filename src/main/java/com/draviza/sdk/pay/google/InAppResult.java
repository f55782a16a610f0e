package com.draviza.sdk.pay.google;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success;
 * negative codes are the helper's own) and a message for it.
 */
public class InAppResult {
    private final int response;
    private final String message;

    public InAppResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "InAppResult: " + message + " (response " + response + ")";
    }
}
