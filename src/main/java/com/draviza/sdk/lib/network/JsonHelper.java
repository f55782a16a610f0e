package com.draviza.sdk.lib.network;

import com.google.gson.Gson;

/**
 * The one Gson instance HttpManager turns request maps into JSON bodies with.
 */
public class JsonHelper {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
