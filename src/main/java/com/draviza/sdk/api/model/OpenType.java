package com.draviza.sdk.api.model;

/**
 * The login types as the server sends and takes them in "openType". SelectLoginFragment compares
 * the stored user's open type with these same strings.
 */
public class OpenType {

    public static final String DRAVIZA = "DRAVIZA";
    public static final String FACEBOOK = "FACEBOOK";
    public static final String GOOGLE = "GOOGLE";
    public static final String DEVICE = "DEVICE";

}
