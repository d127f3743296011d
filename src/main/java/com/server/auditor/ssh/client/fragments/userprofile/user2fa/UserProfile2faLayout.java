/*
 * Shows a profile row whose text reflects a stored "settings_two_factor_enabled" flag, and starts
 * a TwoFactorManager flow when tapped. A tap reads the flag and calls startDisabling when it is
 * true, otherwise startEnabling. When a flow succeeds, the manager's state callback writes the new
 * flag value and refreshes the text. All three constructors share initViews.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;

public class UserProfile2faLayout extends LinearLayout {

    private TextView statusView;
    private TwoFactorManager twoFactorManager;
    private AppPreferences preferences;

    public UserProfile2faLayout(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // The preferences field is set first, because both the state listener and updateStatus
        // read it.
        preferences = TermiusStorage.getInstance().getPreferences();
        LayoutInflater inflater = LayoutInflater.from(context);

        twoFactorManager = new TwoFactorManager(context);
        twoFactorManager.setStateListener(new TwoFactorManager.StateListener() {
            @Override
            public void onStateChanged(boolean enabled) {
                // This is the only place in this class that writes the flag; it runs when the
                // manager reports a successful enable or disable.
                preferences
                        .edit()
                        .putBoolean("settings_two_factor_enabled", enabled)
                        .apply();

                updateStatus();
            }
        });

        // Passing this as the root attaches the inflated views to this layout and returns this
        // same view, which is why the LinearLayout cast holds.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_user_profile_2fa, this);
        statusView = (TextView) layout.findViewById(R.id.user_2fa_status);

        ClickHandler clickHandler = new ClickHandler();
        layout.setOnClickListener(clickHandler);
        // The status text gets the same handler, so tapping the text behaves like tapping anywhere
        // else on the row.
        statusView.setOnClickListener(clickHandler);
        updateStatus();
    }

    public UserProfile2faLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public UserProfile2faLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void updateStatus() {
        if (preferences.getBoolean("settings_two_factor_enabled", false)) {
            statusView.setText(R.string.two_factor_auth_enabled);
        } else {
            statusView.setText(R.string.two_factor_auth_disabled);
        }
    }


    private class ClickHandler implements OnClickListener {
        @Override
        public void onClick(View view) {
            // The choice comes from the stored flag at tap time: true starts disabling and false,
            // including when the flag is unset, starts enabling.
            if (preferences.getBoolean("settings_two_factor_enabled", false)) {
                twoFactorManager.startDisabling();
            } else {
                twoFactorManager.startEnabling();
            }
        }
    }
}
