/*
 * A field predicate that passes only text that is neither null nor empty, shared through one
 * static instance.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.text.TextUtils;

import com.server.auditor.ssh.client.widget.validation.FieldPredicate;

final class NonEmptyValidator<T> implements FieldPredicate<String> {
    public static final NonEmptyValidator INSTANCE = new NonEmptyValidator<>();

    @Override
    public final boolean test(String t) {
        return !TextUtils.isEmpty(t);
    }
}
