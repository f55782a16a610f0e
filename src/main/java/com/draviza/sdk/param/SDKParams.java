package com.draviza.sdk.param;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Named parameters of an SDK call. Serializable, so it can travel as the "sdk_params" intent
 * extra of GooglePayActivity and BbgSocialActivity.
 */
public class SDKParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> params = new HashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void put(String key, boolean value) {
        params.put(key, value);
    }

    /**
     * The string stored under key, or defaultValue when none (or a null or non-string value) is.
     */
    public String get(String key, String defaultValue) {
        Object value = params.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * The boolean stored under key, or defaultValue when none is.
     */
    public boolean get(String key, boolean defaultValue) {
        Object value = params.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
