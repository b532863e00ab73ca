// Stand-in for the outside network library: an HTTP response.
package com.heytap.nearx.net;

import java.util.Collections;
import java.util.Map;

/** Status, message, headers and body of an HTTP response. */
public final class IResponse {
    private final int code;
    private final String message;
    private final Map<String, String> header;
    private final byte[] body;

    public IResponse(int code, String message, Map<String, String> header, byte[] body) {
        this.code = code;
        this.message = message;
        this.header = header == null ? Collections.<String, String>emptyMap() : header;
        this.body = body;
    }

    /** True for HTTP 2xx. */
    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    /** The body bytes, or null. */
    public byte[] body() {
        return body;
    }
}
