package com.draviza.sdk.event;

/**
 * A receiver for the SDK's own screens. It registers itself with EventPublisher when it is made
 * and stays registered until detach() is called.
 */
public abstract class BaseReceiver {

    public BaseReceiver() {
        EventPublisher.instance().register(this);
    }

    /**
     * No event reaches this receiver after this call.
     */
    public void detach() {
        EventPublisher.instance().unregister(this);
    }
}
