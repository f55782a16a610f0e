package com.draviza.sdk.pay.google;

/**
 * Thrown by the helper's synchronous calls when the billing service fails; carries the result.
 */
public class IabException extends Exception {
    private final InAppResult result;

    public IabException(InAppResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabException(int response, String message) {
        this(new InAppResult(response, message));
    }

    public InAppResult getResult() {
        return result;
    }
}
