package com.draviza.sdk.api;

/**
 * Shared key names for the two tokens; every reader and writer must use these exact strings.
 */
public class TokenKeys {
    public static final String accessTokenKey = "accessToken";
    public static final String refreshTokenKey = "refreshToken";

}
