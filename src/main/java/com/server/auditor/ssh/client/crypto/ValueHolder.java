/*
 * Pairs an HTTP status code with a typed value; the HttpResult base receives null as second
 * argument.
 */
package com.server.auditor.ssh.client.crypto;

public final class ValueHolder<T> extends HttpResult<T> {
    private final T value;

    public ValueHolder(int statusCode, T value) {
        super(statusCode, null);

        this.value = value;
    }

    public final T getValue() {
        return value;
    }
}
