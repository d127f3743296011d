/*
 * Screen for changing the master password: the user types the old and new passwords, sees a
 * strength rating for the new one, can optionally check it against known breaches, and submits.
 * onCreate first gets two view models, then inflates the layout and wires the views;
 * setupPasswordWatchers runs last because restoring field text fires watchers that need both view
 * models. Each edit of the new password goes to the strength view model, and its Strength results
 * drive the strength bar, the warning and suggestion texts, the breach-check prompt and whether
 * the submit button is enabled. Submitting goes through an async online check, non-empty
 * validation and then ChangePasswordHandler, whose status code picks a toast, a field error or
 * finishing the activity. Views are looked up through a lazily built id-to-view cache.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Placeholder;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.nulabinc.zxcvbn.Strength;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.loginregistration.PasswordStrengthStatusViewModel;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarTinter;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.PasswordStrengthBar;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ChangePasswordActivity extends SshBaseFragmentActivity {
    /**
     * Raw map from view id to view, created on first use by findCachedViewById.
     */
    private HashMap findViewCache;
    /**
     * Holds the last typed old and new password; the text watchers write to it and
     * setupPasswordWatchers copies it back into the fields.
     */
    private ChangePasswordViewModel changePasswordViewModel;
    /**
     * Validator wrapping the new password field; assigned in setupPasswordManagers and used by
     * isPasswordInputValid.
     */
    private FieldValidator newPasswordManager;
    /**
     * Validator wrapping the old password field; also used to show the wrong-old-password error
     * after a 400 result.
     */
    private FieldValidator oldPasswordManager;
    /**
     * Source of Strength results and breach checks; its current-password marker is compared with
     * "restricted-registration" and "baseline" to decide button state and whether feedback is
     * shown.
     */
    private PasswordStrengthStatusViewModel passwordStrengthStatusViewModel;
    /**
     * Built in setupClickListeners; changePassword shows it and onDestroy reads it without a null
     * check, so it has to exist before either runs.
     */
    private ProgressDialogHelper progressDialogBuilder;
    /**
     * Created in onCreate and released in onDestroy.
     */
    private ChangePasswordHandler changePasswordHelper;

    /**
     * Shows the progress dialog, then hands both passwords to the handler; the callback maps the
     * status code to one visible outcome.
     */
    private final void changePassword(String newPassword, String oldPassword) {
        ProgressDialogHelper progressDialogHelper = this.progressDialogBuilder;
        progressDialogHelper.show(this);
        ChangePasswordHandler changePasswordHandler = this.changePasswordHelper;
        changePasswordHandler.start(newPassword, oldPassword, new ChangePasswordHandler.ResultCallback() {
            @Override
            public final void onResult(int statusCode) {
                // Dismissed before any branch, so the dialog is gone before a toast appears or the
                // activity finishes.
                progressDialogBuilder.dismiss();
                // -1: no connection, 0: nothing to report, 200/201: changed, 400: wrong old password
                if (statusCode != -1) {
                    if (statusCode != 0) {
                        if (statusCode != 200 && statusCode != 201) {
                            // Any other code, for example 500, falls through to the generic
                            // failure toast.
                            if (statusCode != 400) {
                                Toast.makeText(ChangePasswordActivity.this,
                                        R.string.password_change_failed, Toast.LENGTH_LONG).show();
                            } else {
                                // Example: code 400 is not -1, 0, 200 or 201, so it lands here;
                                // the error message is tied to the old password field rather than
                                // shown as a toast.
                                oldPasswordManager.validate(R.string.error_old_password, new FieldPredicate<String>() {
                                    @Override
                                    public final boolean test(String value) {
                                        ((MaterialEditText) findCachedViewById(IdResources.old_password)).requestFocus();
                                        // The predicate fails for any text, so this check always
                                        // marks the field; it also moves focus there first.
                                        return false;
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(ChangePasswordActivity.this,
                                    R.string.password_changed_successfully, Toast.LENGTH_LONG).show();
                            // Only 200 and 201 close the screen.
                            finish();
                        }
                    }
                } else {
                    Toast.makeText(ChangePasswordActivity.this,
                            R.string.toast_internet_available, Toast.LENGTH_LONG).show();
                }
                // Runs for every code outside 200 to 299, including -1, 0 and 400; for example 201
                // skips it and 0 runs it.
                if (statusCode >= 300 || statusCode < 200) {
                    AdapterRegistry factory = AdapterRegistry.getInstance();
                    // Removes a null entry from the sync helper's listeners; the others are
                    // left alone.
                    factory.getSyncServiceHelper().removeListener(null);
                }
            }
        });
    }

    /**
     * The online check answers asynchronously, so the callback must confirm the activity is still
     * resumed before it reads fields or starts a request.
     */
    private final void checkInternetAndChangePassword() {
        AsyncOnlineCheckerKt.asyncOnlineChecker(new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean isOnline) {
                if (isOnline) {
                    Lifecycle lifecycle = getLifecycle();
                    if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        MaterialEditText new_password = (MaterialEditText) findCachedViewById(IdResources.new_password);
                        // Both values are trimmed before sending: "  abc " goes out as "abc".
                        String newPassword = String.valueOf(new_password.getText()).trim();
                        MaterialEditText old_password = (MaterialEditText) findCachedViewById(IdResources.old_password);
                        String oldPassword = String.valueOf(old_password.getText()).trim();
                        // If validation fails, the fields show their required-field errors,
                        // nothing is sent and no toast appears.
                        if (isPasswordInputValid()) {
                            changePassword(newPassword, oldPassword);
                        }
                        return Unit.INSTANCE;
                    }
                }
                // Reached both when offline and when online but no longer resumed; both cases show
                // the same connection toast.
                Toast.makeText(ChangePasswordActivity.this,
                        R.string.toast_internet_available, Toast.LENGTH_LONG).show();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Sends the untrimmed new password text for a breach check; action later receives the breach
     * count.
     */
    private final void checkPasswordBreach(Function1<? super Integer, Unit> action) {
        EditText newPassword = (EditText) findCachedViewById(IdResources.new_password);
        String password = String.valueOf(newPassword.getText());
        passwordStrengthStatusViewModel.startPasswordBreachChecking(password, action);
    }

    /**
     * Hides the breach prompt, its progress row and the info link together.
     */
    private final void hideHibpViews() {
        TextView check_password_hibp_events = (TextView) findCachedViewById(IdResources.check_password_hibp_events);
        check_password_hibp_events.setVisibility(View.GONE);
        LinearLayout hibp_checking_progress = (LinearLayout) findCachedViewById(IdResources.hibp_checking_progress);
        hibp_checking_progress.setVisibility(View.GONE);
        TextView hibp_info = (TextView) findCachedViewById(IdResources.hibp_info);
        hibp_info.setVisibility(View.GONE);
    }

    /**
     * Clears the strength warning and both suggestion lines from view; their text is left as is.
     */
    private final void hidePasswordWarningAndSuggestions() {
        TextView password_strength_warning = (TextView) findCachedViewById(IdResources.password_strength_warning);
        password_strength_warning.setVisibility(View.GONE);
        TextView password_strength_suggestion1 = (TextView) findCachedViewById(IdResources.password_strength_suggestion1);
        password_strength_suggestion1.setVisibility(View.GONE);
        TextView password_strength_suggestion2 = (TextView) findCachedViewById(IdResources.password_strength_suggestion2);
        password_strength_suggestion2.setVisibility(View.GONE);
    }

    /**
     * The old password is validated into a local before the return expression, so both fields get
     * checked and marked even when the first check fails. Example: both empty gives two
     * required-field errors and false.
     */
    private final boolean isPasswordInputValid() {
        // A single shared predicate instance, used through its raw type.
        NonEmptyValidator validationRule = NonEmptyValidator.INSTANCE;
        FieldValidator oldPasswordManager = this.oldPasswordManager;
        boolean oldPasswordValid = oldPasswordManager.validate(R.string.required_field, validationRule);
        FieldValidator newPasswordManager = this.newPasswordManager;
        return newPasswordManager.validate(R.string.required_field, validationRule) && oldPasswordValid;
    }

    private final void setupClickListeners() {
        // One delegate instance is shared by both password fields.
        View.AccessibilityDelegate accessibilityDelegate = new ChangePasswordAccessibilityDelegate();
        ((EditText) findCachedViewById(IdResources.old_password)).setAccessibilityDelegate(accessibilityDelegate);
        ((EditText) findCachedViewById(IdResources.new_password)).setAccessibilityDelegate(accessibilityDelegate);
        ((Button) findCachedViewById(IdResources.change_password_button)).
            setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    checkInternetAndChangePassword();
                }
            });
        ((EditText) findCachedViewById(IdResources.new_password)).
            setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Only key-down events and the "done" or unspecified IME action submit the form
                    if (event != null && event.getAction() != 0) {
                        // A non-null key event other than ACTION_DOWN (0), such as the matching
                        // key-up, is left unhandled.
                        return false;
                    }
                    // The bit test admits 0 and any id sharing a bit with 6: for example 6 and 2
                    // pass, while 1 is refused.
                    if ((actionId & 6) == 0 && actionId != 0) {
                        return false;
                    }
                    Button changePasswordButton = (Button) findCachedViewById(IdResources.change_password_button);
                    // The editor action uses the same enabled gate as the button; returning false
                    // lets the default editor handling run.
                    if (changePasswordButton.isEnabled()) {
                        view.clearFocus();
                        checkInternetAndChangePassword();
                        return true;
                    }
                    return false;
                }
            });
        // Needs the activity's string resources, so it is built here rather than in a field
        // initializer.
        progressDialogBuilder = new ProgressDialogHelper(this.getString(R.string.dialog_changing_password_title), this.getString(R.string.dialog_changing_password_message));
    }

    /**
     * Both wrappers look up views, so this must run after inflateContentLayout.
     */
    private final void setupPasswordManagers() {
        oldPasswordManager = new FieldValidator((MaterialEditText) findCachedViewById(IdResources.old_password));
        newPasswordManager = new FieldValidator((MaterialEditText) findCachedViewById(IdResources.new_password));
    }

    /**
     * The observer is registered before the text watchers, and the saved text is restored last so
     * that restoring goes through the watchers.
     */
    private final void setupPasswordWatchers() {
        PasswordStrengthBar password_strength_bar = (PasswordStrengthBar) findCachedViewById(IdResources.password_strength_bar);
        password_strength_bar.setVisibility(View.VISIBLE);
        // Tied to this activity's lifecycle, so results arrive only while it is started and stop
        // after destruction.
        passwordStrengthStatusViewModel.getStrengthResult().observe(this,
            new Observer<Strength>() {
                @Override
                public final void onChanged(Strength strength) {
                    // Null results are ignored and leave the views unchanged.
                    if (strength != null) {
                        Button changePasswordButton = (Button) findCachedViewById(IdResources.change_password_button);
                        // Enabled exactly when the view model's marker is not
                        // "restricted-registration", the value onCreate sets.
                        changePasswordButton.setEnabled(!"restricted-registration".equals(
                                ChangePasswordActivity.this.passwordStrengthStatusViewModel.getCurrentPassword()));
                        updateStrengthBar(strength);
                        Placeholder placeholder = (Placeholder) findCachedViewById(IdResources.placeholder1);
                        placeholder.setVisibility(View.VISIBLE);
                        // 4 is the top zxcvbn score (scores run 0 to 4); it enables the button
                        // whatever the marker, and unless the marker is "baseline" it offers the
                        // breach check instead of feedback text.
                        if (strength.getScore() == 4) {
                            Button strongPasswordButton = (Button) findCachedViewById(IdResources.change_password_button);
                            strongPasswordButton.setEnabled(true);
                            if (!"baseline".equals(ChangePasswordActivity.this.passwordStrengthStatusViewModel.getCurrentPassword())) {
                                hidePasswordWarningAndSuggestions();
                                showBreachCheckPrompt(strength);
                            }
                            // hibp_info is shown only after a breach check returns, so a new
                            // top-score result hides it again.
                            TextView hibp_info = (TextView) findCachedViewById(IdResources.hibp_info);
                            hibp_info.setVisibility(View.GONE);
                        } else if (!"baseline".equals(ChangePasswordActivity.this.passwordStrengthStatusViewModel.getCurrentPassword())) {
                            showStrengthFeedback(strength);
                        }
                    }
                }
            });
        ((MaterialEditText) findCachedViewById(IdResources.new_password)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Any running breach check is cancelled on every edit, since its count would
                // belong to the earlier text.
                ChangePasswordActivity.this.passwordStrengthStatusViewModel.cancelBreachCheck();
                String password = String.valueOf(editable);
                if (!password.equals(changePasswordViewModel.getNewPassword())) {
                    ChangePasswordActivity.this.passwordStrengthStatusViewModel.onPasswordChanged(password);
                    changePasswordViewModel.setNewPassword(password);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        ((MaterialEditText) findCachedViewById(IdResources.old_password)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String password = String.valueOf(editable);
                // The old password is only stored, never scored.
                changePasswordViewModel.setOldPassword(password);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        MaterialEditText old_password = (MaterialEditText) findCachedViewById(IdResources.old_password);
        // Fires the old-password watcher, which writes the same value back to the view model.
        old_password.setText(changePasswordViewModel.getOldPassword());
        MaterialEditText new_password = (MaterialEditText) findCachedViewById(IdResources.new_password);
        // Restores the new password after recreation; the equality check at 244 keeps this from
        // starting a new strength analysis.
        new_password.setText(changePasswordViewModel.getNewPassword());
    }

    private final void setupToolbar() {
        setSupportActionBar((Toolbar) findCachedViewById(IdResources.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar may return null, in which case the home button and title are left
        // unset.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle((int)R.string.change_master_password_title);
        }
        // Tints the toolbar icons with the color from the theme's toolbarElementColor attribute.
        ToolbarTinter.tintToolbar((Toolbar) findCachedViewById(IdResources.toolbar), 
            ThemeUtils.resolveThemeAttribute(this, R.attr.toolbarElementColor));
    }

    /**
     * Replaces the placeholder and progress row with a clickable breach-check prompt; every call
     * installs a fresh click listener that captures this Strength object.
     */
    private final void showBreachCheckPrompt(final Strength score) {
        Placeholder placeholder = (Placeholder) findCachedViewById(IdResources.placeholder1);
        placeholder.setVisibility(View.GONE);
        LinearLayout linearLayout = (LinearLayout) findCachedViewById(IdResources.hibp_checking_progress);
        linearLayout.setVisibility(View.GONE);
        TextView textView = (TextView) findCachedViewById(IdResources.check_password_hibp_events);
        textView.setVisibility(View.VISIBLE);
        ((TextView) findCachedViewById(IdResources.check_password_hibp_events)).
            setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    Button changePasswordButton = (Button) findCachedViewById(IdResources.change_password_button);
                    // Re-applies the marker rule when the check starts, so a button enabled by the
                    // top score can be disabled again here.
                    changePasswordButton.setEnabled(!"restricted-registration".equals(
                            passwordStrengthStatusViewModel.getCurrentPassword()));
                    // The progress row replaces the prompt until the callback below runs.
                    showHibpChecking();
                    checkPasswordBreach(new Function1<Integer, Unit>() {
                        @Override
                        public Unit invoke(Integer breachCount) {
                            // Unboxes the count; the callback hides the prompt and progress and
                            // always shows the info link, whatever the count.
                            int count = breachCount.intValue();
                            TextView check_password_hibp_events = (TextView) findCachedViewById(IdResources.check_password_hibp_events);
                            check_password_hibp_events.setVisibility(View.GONE);
                            LinearLayout hibp_checking_progress = (LinearLayout) findCachedViewById(IdResources.hibp_checking_progress);
                            hibp_checking_progress.setVisibility(View.GONE);
                            TextView hibp_info = (TextView) findCachedViewById(IdResources.hibp_info);
                            hibp_info.setVisibility(View.VISIBLE);
                            ((TextView) findCachedViewById(IdResources.hibp_info)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View infoView) {
                                    // The string resource holds a URL, opened in whatever app
                                    // handles VIEW intents.
                                    String string = getString(R.string.how_we_check_passwords);
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(string));
                                    // resolveActivity returns null when no installed app can
                                    // handle the intent; then the URL is shown in a dialog instead
                                    // of crashing.
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        new AlertDialog.Builder(ChangePasswordActivity.this)
                                                .setTitle(R.string.message_could_not_open_browser)
                                                .setMessage(string).setPositiveButton(android.R.string.ok, null).show();
                                    }
                                }
                            });
                            // A positive count means the password was found in known breaches
                            if (count > 0) {
                                TextView suggestion1 = (TextView) findCachedViewById(IdResources.password_strength_suggestion1);
                                suggestion1.setText("");
                                TextView suggestion1Hidden = (TextView) findCachedViewById(IdResources.password_strength_suggestion1);
                                suggestion1Hidden.setVisibility(View.GONE);
                                TextView suggestion2 = (TextView) findCachedViewById(IdResources.password_strength_suggestion2);
                                suggestion2.setText("");
                                TextView suggestion2Hidden = (TextView) findCachedViewById(IdResources.password_strength_suggestion2);
                                suggestion2Hidden.setVisibility(View.GONE);
                                TextView warning = (TextView) findCachedViewById(IdResources.password_strength_warning);
                                warning.setText(getString(R.string.password_was_breached_message));
                                TextView warningShown = (TextView) findCachedViewById(IdResources.password_strength_warning);
                                warningShown.setVisibility(View.VISIBLE);
                                // This changes the shared Strength object and redraws the bar at
                                // its lowest level; for example a top score of 4 becomes 0 on the
                                // bar.
                                score.setScore(0);
                                ((PasswordStrengthBar) findCachedViewById(IdResources.password_strength_bar)).setStrength(score);
                                Button button = (Button) findCachedViewById(IdResources.change_password_button);
                                // After a breach hit the button follows the marker rule instead of
                                // being forced on.
                                button.setEnabled(!"restricted-registration".equals(
                                        passwordStrengthStatusViewModel.getCurrentPassword()));
                            } else {
                                // A count of 0 or less clears the warning and shows the
                                // not-breached message as the first suggestion.
                                TextView warning = (TextView) findCachedViewById(IdResources.password_strength_warning);
                                warning.setText("");
                                TextView warningHidden = (TextView) findCachedViewById(IdResources.password_strength_warning);
                                warningHidden.setVisibility(View.GONE);
                                TextView suggestion1 = (TextView) findCachedViewById(IdResources.password_strength_suggestion1);
                                suggestion1.setText(getString(R.string.password_is_not_pwned_message));
                                TextView suggestion1Shown = (TextView) findCachedViewById(IdResources.password_strength_suggestion1);
                                suggestion1Shown.setVisibility(View.VISIBLE);
                                TextView suggestion2 = (TextView) findCachedViewById(IdResources.password_strength_suggestion2);
                                suggestion2.setText("");
                                TextView suggestion2Hidden = (TextView) findCachedViewById(IdResources.password_strength_suggestion2);
                                suggestion2Hidden.setVisibility(View.GONE);
                                Button button = (Button) findCachedViewById(IdResources.change_password_button);
                                // With no breach found the button is enabled regardless of the
                                // marker.
                                button.setEnabled(true);
                            }
                            return Unit.INSTANCE;
                        }
                    });
                }
            });
    }

    /**
     * Swaps the clickable prompt for the progress row while the breach check runs.
     */
    private final void showHibpChecking() {
        TextView textView = (TextView) findCachedViewById(IdResources.check_password_hibp_events);
        textView.setVisibility(View.GONE);
        LinearLayout linearLayout = (LinearLayout) findCachedViewById(IdResources.hibp_checking_progress);
        linearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * An empty password hides all feedback; otherwise any breach views are hidden and the zxcvbn
     * warning and suggestions are shown.
     */
    private final void showStrengthFeedback(Strength score) {
        CharSequence password = score.getPassword();
        // Example: an empty password has length 0, so nothing is shown.
        boolean hasTypedSomething = password.length() > 0 ? true : false;
        if (!hasTypedSomething) {
            hidePasswordWarningAndSuggestions();
            hideHibpViews();
        } else {
            hideHibpViews();
            // Feedback always comes in English, whatever the device locale.
            String warning = score.getFeedback().getWarning(Locale.ENGLISH);
            showWarningMessage(warning);
            List<String> suggestions = score.getFeedback().getSuggestions(Locale.ENGLISH);
            showSuggestions(suggestions);
        }
    }

    /**
     * Shows at most the first two suggestions; with three, the third is dropped. The placeholder
     * is hidden only when at least one suggestion is shown.
     */
    private final void showSuggestions(List<String> suggestions) {
        if ((!suggestions.isEmpty())) {
            Placeholder placeholder = (Placeholder) findCachedViewById(IdResources.placeholder1);
            placeholder.setVisibility(View.GONE);
            TextView textView = (TextView) findCachedViewById(IdResources.password_strength_suggestion1);
            textView.setText(suggestions.get(0));
            TextView textView2 = (TextView) findCachedViewById(IdResources.password_strength_suggestion1);
            textView2.setVisibility(View.VISIBLE);
            if (suggestions.size() > 1) {
                TextView textView3 = (TextView) findCachedViewById(IdResources.password_strength_suggestion2);
                textView3.setText(suggestions.get(1));
                TextView textView4 = (TextView) findCachedViewById(IdResources.password_strength_suggestion2);
                textView4.setVisibility(View.VISIBLE);
            } else {
                TextView textView5 = (TextView) findCachedViewById(IdResources.password_strength_suggestion2);
                textView5.setVisibility(View.GONE);
            }
        } else {
            TextView textView6 = (TextView) findCachedViewById(IdResources.password_strength_suggestion1);
            textView6.setVisibility(View.GONE);
            TextView textView7 = (TextView) findCachedViewById(IdResources.password_strength_suggestion2);
            textView7.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty warning hides the placeholder and is shown; an empty one hides only the warning
     * line, leaving the placeholder as it is.
     */
    private final void showWarningMessage(String warning) {
        if (warning.length() > 0) {
            Placeholder placeholder = (Placeholder) findCachedViewById(IdResources.placeholder1);
            placeholder.setVisibility(View.GONE);
            TextView textView = (TextView) findCachedViewById(IdResources.password_strength_warning);
            textView.setText(warning);
            TextView textView2 = (TextView) findCachedViewById(IdResources.password_strength_warning);
            textView2.setVisibility(View.VISIBLE);
        } else {
            TextView textView3 = (TextView) findCachedViewById(IdResources.password_strength_warning);
            textView3.setVisibility(View.GONE);
        }
    }

    private final void updateStrengthBar(Strength score) {
        PasswordStrengthBar passwordStrengthBar = (PasswordStrengthBar) findCachedViewById(IdResources.password_strength_bar);
        passwordStrengthBar.setStrength(score);
    }

    /**
     * Looks the id up in the map first and falls back to findViewById, storing the result. A null
     * lookup is stored too, so later calls for that id search the layout again.
     */
    public View findCachedViewById(int n) {
        if (findViewCache == null) {
            HashMap map = new HashMap();
            findViewCache = map;
        } 
        View view = (View) findViewCache.get(n);
        if (view == null) {
            View view2 = findViewById(n);
            findViewCache.put(n, view2);

            return view2;
        } 
        return view;
    }

    /**
     * Sets the shared toolbar-and-scroll container, inflates the given layout into its
     * content_frame, then passes the inflated root and the container to attachContentView.
     */
    @Override
    protected void inflateContentLayout(int contentLayoutResId) {
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container);
        ViewGroup container = (ViewGroup) findViewById(R.id.content_frame);
        View.inflate(this, contentLayoutResId, container);
        View rootContentView = findViewById(R.id.rootContentView);
        attachContentView(rootContentView, container);
    }

    /**
     * Order matters: the view models must exist before the watchers, inflation must precede any
     * view lookup, and setupClickListeners builds the progress dialog that changePassword and
     * onDestroy use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changePasswordViewModel = ViewModelProviders.of(this).get(ChangePasswordViewModel.class);
        passwordStrengthStatusViewModel = ViewModelProviders.of(this).get(PasswordStrengthStatusViewModel.class);
        // Set before any Strength result arrives, so results below the top score keep the button
        // disabled while this marker stays.
        passwordStrengthStatusViewModel.setCurrentPassword("restricted-registration");
        inflateContentLayout(R.layout.change_password_activity);
        setupToolbar();
        setupClickListeners();
        setupPasswordManagers();
        changePasswordHelper = new ChangePasswordHandler(this);
        setupPasswordWatchers();
    }

    /**
     * Dismisses a dialog that is still showing and releases the handler before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        ProgressDialogHelper progressDialogHelper = progressDialogBuilder;
        if (progressDialogHelper.isShowing()) {
            progressDialogHelper = progressDialogBuilder;
            progressDialogHelper.dismiss();
        }
        ChangePasswordHandler changePasswordHandler = changePasswordHelper;
        changePasswordHandler.release();
        super.onDestroy();
    }
}
