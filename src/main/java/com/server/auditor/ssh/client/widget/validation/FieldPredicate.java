package com.server.auditor.ssh.client.widget.validation;

/** A rule that a field's value must pass. */
public interface FieldPredicate<T> {
    boolean test(T value);
}
