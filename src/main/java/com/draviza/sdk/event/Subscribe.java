package com.draviza.sdk.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a receiver method that EventPublisher calls when the given event is published. The
 * method's parameters take the published arguments in order, so their number must match.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    /**
     * The event number, see SDKEventKey.
     */
    int event();
}
