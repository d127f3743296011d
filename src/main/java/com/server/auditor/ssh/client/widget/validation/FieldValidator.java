package com.server.auditor.ssh.client.widget.validation;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

/**
 * Checks the text of one form field against rules; a rule that fails through validate or addRule
 * shows its message as the field's error.
 */
public class FieldValidator {

    private final MaterialEditText field;

    public FieldValidator(MaterialEditText field) {
        this.field = field;
    }

    public boolean validate(int errorMessageRes, FieldPredicate<String> rule) {
        return field.validateWith(toValidator(errorMessageRes, rule));
    }

    /**
     * Tests the text without showing an error.
     */
    public boolean check(FieldPredicate<String> rule) {
        // String.valueOf turns null text into the word "null", so the rule then sees four letters,
        // not an empty string.
        return rule.test(String.valueOf(field.getText()));
    }

    /**
     * Checks the field with the rule now and again whenever its text changes.
     */
    public void addRule(int errorMessageRes, FieldPredicate<String> rule) {
        field.addValidator(toValidator(errorMessageRes, rule));
        field.setAutoValidate(true);
        // Runs the rule at once, so the error can show before the user has typed anything.
        field.validate();
    }

    private METValidator toValidator(int errorMessageRes, FieldPredicate<String> rule) {
        // The message text is looked up once, when the validator is made.
        return new METValidator(field.getContext().getString(errorMessageRes)) {
            @Override
            public boolean isValid(CharSequence text, boolean isEmpty) {
                // The isEmpty flag is ignored; each rule decides for itself what empty text means.
                return rule.test(text.toString());
            }
        };
    }
}
