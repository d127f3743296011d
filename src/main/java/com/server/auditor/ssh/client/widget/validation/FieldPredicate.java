package com.server.auditor.ssh.client.widget.validation;

/**
 * A rule the text of a form field must pass.
 */
public interface FieldPredicate<T> {

    /**
     * Returns true when the value passes; false makes FieldValidator show the error.
     */
    boolean test(T t);
}
