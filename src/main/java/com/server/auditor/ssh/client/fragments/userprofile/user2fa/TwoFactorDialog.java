/*
 * Builds and runs one non-cancelable AlertDialog holding a ViewFlipper with a message page and a
 * text-prompt page, plus a blackout overlay with a progress bar. Callers pick a step with
 * showInstallPrompt, showPhonePrompt or showAuthyPrompt. Each one flips to the right page, shows
 * the dialog, and then replaces the button click handlers, so a tap validates the field and passes
 * its text to a PositiveClickListener without closing the dialog. The caller wraps its own network
 * work in showProgress and hideProgress, reports failures with showError, and finishes with
 * dismiss, which cancels the dialog and hides the keyboard.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

class TwoFactorDialog {

    private View rootView;
    private TextView titleView;
    private ProgressBar progressBar;
    private ViewFlipper flipper;
    private MaterialEditText promptEditText;
    private Context context;
    private AlertDialog dialog;
    private FieldValidator inputValidator;
    /**
     * Kept in a field so detachPhoneFormatter can remove the same watcher instance that
     * attachPhoneFormatter added.
     */
    private TextWatcher phoneWatcher;

    /**
     * Lets the keyboard's action key submit the prompt through the same validated path as tapping
     * the positive button.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // performClick runs the handler that setButtons installed, not the builder's null one,
            // so validation still applies; returning true consumes the editor action.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
    };

    TwoFactorDialog(Context context, LayoutInflater inflater) {
        this.context = context;
        // The view must be inflated before createDialog, because setView attaches it; bindViews
        // then looks up children inside this same view.
        rootView = inflater.inflate(R.layout.two_factor_flow_dialog, null);
        createDialog();
        bindViews();
    }

    private void clearPrompt() {
        promptEditText.setText("");
    }

    private void createDialog() {
        dialog = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, null)
                .create();
        dialog.setView(rootView);
        // With both flags off, the back key and outside taps do nothing, so the dialog closes only
        // through cancel() in dismiss or in the install prompt's negative button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    private void bindViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
        // Stops the first page from animating when the dialog opens; only later flips use the fade
        // animations set in showInstallPrompt.
        flipper.setAnimateFirstView(false);
        titleView = (TextView) rootView.findViewById(R.id.message_title);
        promptEditText = (MaterialEditText) rootView.findViewById(R.id.edittext_prompt);
        // Bound to promptEditText, so both validity checks read and flag this single field.
        inputValidator = new FieldValidator(promptEditText);
        promptEditText.setOnEditorActionListener(editorActionListener);
    }

    // Keeps the entered phone number prefixed with '+' and stripped of non-digits
    private void attachPhoneFormatter() {
        phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The empty check lets clearPrompt set "" without having a lone "+" inserted.
                if (!TextUtils.isEmpty(s)) {
                    if (!s.toString().startsWith("+")) {
                        // Example: typing "5" into an empty field turns it into "+5", and pasting
                        // "(555) 12" turns it into "+55512". setText re-enters this watcher, but
                        // the new text starts with "+", so the second pass changes nothing.
                        promptEditText.setText(String.format("+%s", s.toString().replaceAll("\\D+", "")));
                        try {
                            // Puts the cursor after "+" and the first digit. If no digits
                            // survived, for example when typing "a" leaves just "+" of length 1,
                            // position 2 is out of range and the fallback moves the cursor to the
                            // end.
                            promptEditText.setSelection(2);
                        } catch (Exception e) {
                            promptEditText.setSelection(promptEditText.getText().length());
                        }
                    }
                }
            }
        };

        promptEditText.addTextChangedListener(phoneWatcher);
    }

    private void detachPhoneFormatter() {
        // The null check covers the case where showAuthyPrompt runs before any phone prompt has
        // created a watcher.
        if (phoneWatcher != null) {
            promptEditText.removeTextChangedListener(phoneWatcher);
        }
    }

    void showProgress() {
        rootView.findViewById(R.id.blackout_layout).setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        // Disabling both buttons while the overlay is shown stops a second submit while a request
        // is in flight.
        setButtonsEnabled(false);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    private void showDialog(final EditText focusView) {
        dialog.show();
        // getWindow is read after show(). ADJUST_RESIZE shrinks the dialog above the soft keyboard
        // instead of letting the keyboard cover the field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.accent));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.accent));

        if (focusView != null) {
            // Posting delays the accessibility events until after the current layout pass, so they
            // report the view once it is actually on screen.
            focusView.post(new Runnable() {
                @Override
                public void run() {
                    focusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    focusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            });
            focusView.requestFocus();
        }
    }

    void showAuthyPrompt(final PositiveClickListener<String> listener) {
        // Removes the phone watcher first, so a verification code typed here is not rewritten with
        // a "+" prefix.
        detachPhoneFormatter();
        showPrompt(R.string.two_factor_hint_authy_code,
                R.string.two_factor_dialog_auth_token,
                R.string.two_factor_dialog_confirm_message);

        showDialog(null);
        // setButtons must come after showDialog, because AlertDialog.getButton returns null until
        // the dialog has been shown.
        setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the field is empty, the validator handles it and the listener is not
                // called, so the dialog stays open for another try.
                if (isValidAuthyCode(inputValidator)) {
                    listener.onPositiveClick(promptEditText.getEditableText().toString());
                }
            }
        }, new CancelClickListener());
    }

    void showPhonePrompt(final PositiveClickListener<String> listener) {
        attachPhoneFormatter();
        showPrompt(R.string.two_factor_hint_phone,
                R.string.two_factor_dialog_provide_phone,
                R.string.two_factor_dialog_provide_phone_message);

        showDialog(null);
        setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidPhone(inputValidator)) {
                    listener.onPositiveClick(promptEditText.getEditableText().toString());
                }
            }
        }, new CancelClickListener());
    }

    void hideProgress() {
        rootView.findViewById(R.id.blackout_layout).setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        setButtonsEnabled(true);
    }

    public void dismiss() {
        // cancel() rather than dismiss() so that any listener registered through
        // setOnCancelListener fires on both user cancels and programmatic closes.
        dialog.cancel();
        ConnectionUtils.hideKeyboard(context);
    }

    private boolean isValidPhone(FieldValidator inputValidator) {
        return inputValidator.validate(R.string.error_incorrect_format, new FieldPredicate<String>() {
            @Override
            public boolean test(String value) {
                // The text must be non-empty and match Android's general phone pattern. The "+"
                // prefix from the formatter fits that pattern.
                return !TextUtils.isEmpty(value) &&
                        Patterns.PHONE.matcher(value).matches();
            }
        });
    }

    public void showInstallPrompt(final PositiveClickListener<String> listener) {
        // These fade animations stay on the flipper, so a later flip from this message page to the
        // prompt page fades.
        flipper.setInAnimation(context, android.R.anim.fade_in);
        flipper.setOutAnimation(context, android.R.anim.fade_out);

        titleView.setText(R.string.two_factor_dialog_install_authy);
        View messageLayout = rootView.findViewById(R.id.messageLayout);
        flipper.setDisplayedChild(flipper.indexOfChild(messageLayout));
        // The message string is parsed as HTML, and LinkMovementMethod makes any links in it
        // respond to taps.
        Spanned message = Html.fromHtml(context.getString(R.string.two_factor_dialog_install_authy_message));
        TextView messageView = ((TextView) messageLayout.findViewById(R.id.message));
        messageView.setText(message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        showDialog(null);
        setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPositiveClick(null);
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls cancel() directly, so the cancel listener fires, but unlike
                // CancelClickListener it does not hide the keyboard.
                dialog.cancel();
            }
        });
    }

    private void showPrompt(int hintRes, int titleRes, int messageRes) {
        ConnectionUtils.showKeyboard(context);
        setPromptHint(hintRes);
        // Clearing prevents text from an earlier step, such as the phone number, from carrying
        // into the next prompt.
        clearPrompt();
        promptEditText.requestFocus();
        titleView.setText(titleRes);
        View promptLayout = rootView.findViewById(R.id.prompt_layout);
        // The page is chosen by its index among the flipper's children, so this works whatever
        // order the layout declares the pages in.
        flipper.setDisplayedChild(flipper.indexOfChild(promptLayout));
        Spanned messageText = Html.fromHtml(context.getString(messageRes));
        final TextView messageView = ((TextView) promptLayout.findViewById(R.id.message_prompt));
        messageView.setText(messageText);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
    }

    void setButtonsEnabled(boolean enabled) {
        // Each button is null-checked because getButton returns null if the dialog has not been
        // shown yet.
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enabled);
        }
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    void showError(String error) {
        promptEditText.setError(error);
    }

    /**
     * Setting listeners on the Button views directly bypasses AlertDialog's auto-dismiss, so a
     * click runs only the given listener and the dialog stays up unless that listener closes it.
     */
    private void setButtons(Integer positiveRes,
                            Integer negativeRes,
                            OnClickListener positiveClickListener,
                            OnClickListener negativeClickListener) {
        setButtonText(DialogInterface.BUTTON_POSITIVE, positiveRes);
        setButtonText(DialogInterface.BUTTON_NEGATIVE, negativeRes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveClickListener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeClickListener);
    }

    private void setButtonText(int button, Integer buttonTextRes) {
        // The resource id is an Integer so that null can mean "hide this button"; any non-null id
        // shows the button with that text.
        if (buttonTextRes == null) {
            dialog.getButton(button).setVisibility(View.GONE);
        } else {
            dialog.getButton(button).setVisibility(View.VISIBLE);
            dialog.getButton(button).setText(buttonTextRes);
        }
    }

    private boolean isValidAuthyCode(FieldValidator inputValidator) {
        return inputValidator.validate(R.string.two_factor_authy_code_empty_validator,
                new FieldPredicate<String>() {
                    @Override
                    public boolean test(String value) {
                        // Any non-empty text passes; the code's format is not checked here.
                        return !TextUtils.isEmpty(value);
                    }
                });
    }

    private void setPromptHint(int hintRes) {
        promptEditText.setHint(hintRes);
    }

    /**
     * Guarded so dismiss runs only when a dialog exists; it then cancels the dialog and hides the
     * keyboard.
     */
    class CancelClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            if (dialog != null) {
                dismiss();
            }
        }
    }

    /**
     * The positive-action callback. The prompts pass the field's text, while the install prompt
     * passes null because it has no input.
     */
    interface PositiveClickListener<T> {
        void onPositiveClick(T data);
    }
}
