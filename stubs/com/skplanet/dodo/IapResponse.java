/*
 * Stand-in for OneStore's IAP response (com.skplanet.dodo.IapResponse of the OneStore IAP SDK):
 * the content of a store answer, a JSON text.
 */
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {
    private final byte[] content;

    public IapResponse(byte[] content) {
        this.content = content;
    }

    public int getContentLength() {
        return content == null ? 0 : content.length;
    }

    public String getContentToString() {
        return content == null ? "" : new String(content, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "IapResponse{" + getContentToString() + "}";
    }
}
