package com.server.auditor.ssh.client.crypto;

public final class HttpErrorResult<T> extends HttpResult<T> {
    public HttpErrorResult(int code, NullBody nullBody) {
        super(code, null);
    }

    // Default-argument form: bit 2 of the mask means nullBody was left out.
    public HttpErrorResult(int code, NullBody nullBody, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(code, (mask & 2) != 0 ? null : nullBody);
    }
}
