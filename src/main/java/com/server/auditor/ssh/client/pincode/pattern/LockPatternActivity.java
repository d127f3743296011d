/*
 * Lets the user set or check an unlock pattern on a grid of nine numbered buttons, each appending
 * its index (0-8) to the pattern being drawn. The Done button hands the drawn string to
 * onPatternDone. In setting mode that method asks for the pattern twice and stores the hash in
 * secure storage. In the other modes it compares the hash with the stored bytes. An optional
 * biometric prompt can end the screen with success before any pattern is drawn. The pattern
 * buffer, the first entry and the failure count live in fields shared by the button listeners and
 * onPatternDone.
 */
package com.server.auditor.ssh.client.pincode.pattern;

import android.os.Bundle;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;

import kotlin.text.Charsets;

/**
 * The lock pattern screen: a grid of nine dots tapped in order. ACTION_SET_PATTERN takes a pattern twice and stores its
 * hash where the pin screen reads it; the other actions check a drawn pattern against the stored one. The result is
 * RESULT_OK on success, RESULT_CANCELED on back, and RESULT_FAILED after MAX_ATTEMPTS wrong patterns.
 */
public class LockPatternActivity extends TransparentStatusBarActivity {
    public static final String ACTION_SET_PATTERN = "com.server.auditor.ssh.client.pincode.pattern.SET_PATTERN";
    public static final String ACTION_CONFIRM_PATTERN = "com.server.auditor.ssh.client.pincode.pattern.CONFIRM_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.server.auditor.ssh.client.pincode.pattern.COMPARE_PATTERN";
    public static final String ACTION_CONFIRM = "com.server.auditor.ssh.client.pincode.pattern.CONFIRM";
    public static final String IS_USE_BIOMETRIC_AUTH = "is_use_biometric_auth";
    public static final String TITLE_FROM_ACTIVITY = "title_from_activity";
    /**
     * RESULT_FIRST_USER is 1, so this code is 2.
     */
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    static final String PATTERN_KEY = "70696E5F73637265656E5F6C6F636B5F636F6465";
    private static final int MIN_DOTS = 4;
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Collects the tapped dot indexes; for example, taps on buttons labelled 1, 5, 9, 6 give
     * "0485".
     */
    private final StringBuilder pattern = new StringBuilder();
    /**
     * The first valid pattern while setting one; null means the next valid entry counts as the
     * first.
     */
    private String firstPattern;
    private int failedAttempts;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern_activity);
        message = findViewById(R.id.lock_pattern_message);
        message.setText(isSetting() ? R.string.lock_pattern_draw_new : R.string.lock_pattern_draw);
        GridLayout grid = findViewById(R.id.lock_pattern_grid);
        for (int i = 0; i < 9; i++) {
            final int dot = i;
            Button button = new Button(this);
            button.setText(String.valueOf(i + 1));
            button.setOnClickListener(v -> {
                // A tapped button is disabled, so no dot can appear twice in one pattern until
                // Done re-enables the grid.
                v.setEnabled(false);
                pattern.append(dot);
            });
            grid.addView(button);
        }
        findViewById(R.id.lock_pattern_done).setOnClickListener(v -> onPatternDone(grid));
        // Only a successful scan ends the screen; the other callback methods keep their empty
        // defaults, so a failed or cancelled scan leaves the pattern grid in use.
        if (getIntent().getBooleanExtra(IS_USE_BIOMETRIC_AUTH, false)) {
            BiometricPromptHelper.showPrompt(this, getIntent().getStringExtra(TITLE_FROM_ACTIVITY),
                    ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            finishWith(RESULT_OK);
                        }
                    });
        }
    }

    private boolean isSetting() {
        return ACTION_SET_PATTERN.equals(getIntent().getAction());
    }

    private void onPatternDone(GridLayout grid) {
        String drawn = pattern.toString();
        // The buffer and the buttons are reset before the result is judged, so every path below
        // starts the next attempt on a clean grid.
        pattern.setLength(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).setEnabled(true);
        }
        if (isSetting()) {
            // Four dots is the minimum: "0485" passes and "048" is refused. A short entry leaves
            // any saved first pattern in place.
            if (drawn.length() < MIN_DOTS) {
                message.setText(R.string.lock_pattern_too_short);
            } else if (firstPattern == null) {
                firstPattern = drawn;
                message.setText(R.string.lock_pattern_repeat);
            } else if (firstPattern.equals(drawn)) {
                TermiusStorage.getInstance().getSecureStorage()
                        .put(PATTERN_KEY, CryptoHelper.hashPattern(drawn).getBytes(Charsets.UTF_8));
                finishWith(RESULT_OK);
            } else {
                // On a mismatch the first entry is dropped, so the user starts the two-step entry
                // over.
                firstPattern = null;
                message.setText(R.string.lock_pattern_mismatch);
            }
            return;
        }
        // An empty array is the fallback when nothing is stored; the stored bytes are decoded as
        // UTF-8 and compared with the drawn pattern's hash.
        byte[] saved = TermiusStorage.getInstance().getSecureStorage().get(PATTERN_KEY, new byte[0]);
        if (new String(saved, Charsets.UTF_8).equals(CryptoHelper.hashPattern(drawn))) {
            finishWith(RESULT_OK);
        } else if (++failedAttempts >= MAX_ATTEMPTS) {
            finishWith(RESULT_FAILED);
        } else {
            Toast.makeText(this, R.string.lock_pattern_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
