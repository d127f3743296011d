/*
 * Base for HTTP call results that holds the status code; subclasses reach the private constructor
 * through the marker one.
 */
package com.server.auditor.ssh.client.crypto;

public abstract class HttpResult<T> {
    private final int code;

    private HttpResult(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    public HttpResult(int code, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(code);
    }
}
