package com.server.auditor.ssh.client.widget.validation;

import android.widget.EditText;

/** Tests an edit field's text against a rule; validate also shows the given error on the field when the rule fails. */
public class FieldValidator {
    private final EditText field;

    public FieldValidator(EditText field) {
        this.field = field;
    }

    public boolean check(FieldPredicate<String> predicate) {
        return predicate.test(field.getText().toString());
    }

    public boolean validate(int errorRes, FieldPredicate<String> predicate) {
        if (check(predicate)) {
            return true;
        }
        field.setError(field.getContext().getString(errorRes));
        return false;
    }
}
