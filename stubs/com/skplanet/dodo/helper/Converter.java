/*
 * Stand-in for OneStore's response converter (com.skplanet.dodo.helper of the OneStore IAP SDK):
 * turns the JSON of a store answer into a pdu.Response.
 */
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;

public interface Converter {
    /** Returns null when the text is not a store answer. */
    Response fromJson(String json);
}
