package com.server.auditor.ssh.client.pincode.pattern;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import kotlin.text.Charsets;

/**
 * The lock pattern screen: the dots of a 3x3 grid are touched in turn to draw a pattern. It sets a
 * new pattern (drawn twice) or checks one against the stored pattern; too many wrong patterns end
 * it with {@link #RESULT_FAILED}.
 */
public class LockPatternActivity extends AppCompatActivity {

    public static final String ACTION_SET_PATTERN = "com.server.auditor.ssh.client.pincode.pattern.SET_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.server.auditor.ssh.client.pincode.pattern.COMPARE_PATTERN";
    public static final String ACTION_CONFIRM_PATTERN = "com.server.auditor.ssh.client.pincode.pattern.CONFIRM_PATTERN";
    public static final String IS_USE_BIOMETRIC_AUTH = "is_use_biometric_auth";
    public static final String TITLE_FROM_ACTIVITY = "title_from_activity";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    static final String PATTERN_KEY = "70696E5F73637265656E5F6C6F636B5F636F6465";
    static final int MIN_DOTS = 4;
    static final int MAX_RETRIES = 5;

    private final StringBuilder pattern = new StringBuilder();
    private String firstPattern;
    private int retries;
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setThemeById(this, getIntent().getIntExtra("theme_id", TermiusStorage.getInstance().getThemeId()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alp_42447968_lock_pattern_activity);
        setResult(RESULT_CANCELED);
        infoText = findViewById(R.id.alp_42447968_textview_info);
        infoText.setText(isSetting() ? R.string.alp_draw_new_pattern : R.string.alp_draw_pattern);

        ViewGroup grid = findViewById(R.id.alp_42447968_view_lock_pattern);
        for (int i = 0; i < grid.getChildCount(); i++) {
            final char dot = (char) ('1' + i);
            grid.getChildAt(i).setOnClickListener(v -> {
                if (pattern.indexOf(String.valueOf(dot)) < 0) {
                    pattern.append(dot);
                    v.setActivated(true);
                }
            });
        }
        Button cancel = findViewById(R.id.alp_42447968_button_cancel);
        cancel.setOnClickListener(v -> finish());
        Button confirm = findViewById(R.id.alp_42447968_button_confirm);
        confirm.setOnClickListener(v -> onPatternDone());

        if (!isSetting() && getIntent().getBooleanExtra(IS_USE_BIOMETRIC_AUTH, false)) {
            BiometricPromptHelper.showPrompt(this, getIntent().getStringExtra(TITLE_FROM_ACTIVITY),
                    ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            if (!isFinishing()) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
        }
    }

    private boolean isSetting() {
        return ACTION_SET_PATTERN.equals(getIntent().getAction());
    }

    private void onPatternDone() {
        String drawn = pattern.toString();
        clearPattern();
        if (drawn.length() < MIN_DOTS) {
            infoText.setText(R.string.alp_pattern_too_short);
        } else if (isSetting()) {
            if (firstPattern == null) {
                firstPattern = drawn;
                infoText.setText(R.string.alp_redraw_pattern);
            } else if (firstPattern.equals(drawn)) {
                TermiusStorage.getInstance().getSecureStorage().put(PATTERN_KEY,
                        CryptoHelper.hashPattern(drawn).getBytes(Charsets.UTF_8));
                setResult(RESULT_OK);
                finish();
            } else {
                firstPattern = null;
                infoText.setText(R.string.alp_patterns_differ);
            }
        } else {
            byte[] stored = TermiusStorage.getInstance().getSecureStorage().get(PATTERN_KEY, new byte[0]);
            if (CryptoHelper.hashPattern(drawn).equals(new String(stored, Charsets.UTF_8))) {
                setResult(RESULT_OK);
                finish();
            } else if (++retries >= MAX_RETRIES) {
                setResult(RESULT_FAILED);
                finish();
            } else {
                infoText.setText(R.string.alp_wrong_pattern);
            }
        }
    }

    private void clearPattern() {
        pattern.setLength(0);
        ViewGroup grid = findViewById(R.id.alp_42447968_view_lock_pattern);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).setActivated(false);
        }
    }
}
