/*
 * Stand-in for OneStore's converter factory (com.skplanet.dodo.helper.ConverterFactory of the
 * OneStore IAP SDK). The converter parses the JSON with Gson.
 */
package com.skplanet.dodo.helper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.skplanet.dodo.pdu.Response;

public class ConverterFactory {
    private static final Converter CONVERTER = new Converter() {
        private final Gson gson = new Gson();

        @Override
        public Response fromJson(String json) {
            try {
                return gson.fromJson(json, Response.class);
            } catch (JsonParseException e) {
                return null;
            }
        }
    };

    public static Converter getConverter() {
        return CONVERTER;
    }
}
