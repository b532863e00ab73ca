// Stand-in for the outside network library: an HTTP GET request description.
package com.heytap.nearx.net;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A GET request: URL, headers and timeouts in milliseconds (zero or less means the default). */
public final class IRequest {
    private final String url;
    private final Map<String, String> headers;
    private final int connectTimeout;
    private final int readTimeout;
    private final int writeTimeout;

    private IRequest(Builder b) {
        this.url = b.url;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(b.headers));
        this.connectTimeout = b.connectTimeout;
        this.readTimeout = b.readTimeout;
        this.writeTimeout = b.writeTimeout;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    /** Builds an {@link IRequest}. */
    public static final class Builder {
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private int connectTimeout = -1;
        private int readTimeout = -1;
        private int writeTimeout = -1;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /** Timeouts in milliseconds; zero or less means the default. */
        public Builder setTimeOut(int connectTimeout, int readTimeout, int writeTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
            return this;
        }

        public IRequest build() {
            return new IRequest(this);
        }
    }
}
