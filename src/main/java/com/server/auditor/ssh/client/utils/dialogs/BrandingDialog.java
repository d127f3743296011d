/*
 * Shows a one-time announcement dialog, built from a layout with an okay button and a details
 * link, to users who have already launched the app. showIfNeeded checks the stored launch data and
 * a shown flag, then inflates, shows and sizes the dialog. It sets the shown flag whether or not
 * the dialog appeared, so the dialog can appear at most once per preference store. The class is
 * the click listener for both buttons. The details link opens the web site from a string resource
 * in a browser, or, if nothing can handle it, shows the address in a fallback dialog.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;

public class BrandingDialog implements View.OnClickListener {

    /**
     * Assigned in showIfNeeded; onClick relies on it, which holds because the listeners are
     * attached only on that path.
     */
    private AlertDialog dialog;
    private Context context;
    private AppPreferences preferences;
    private LayoutInflater layoutInflater;

    public BrandingDialog(Context context) {
        this.context = context;
        preferences = TermiusStorage.getInstance().getPreferences();
        layoutInflater = LayoutInflater.from(this.context);
    }

    /**
     * Returns true for a launch count above 0 or a stored first-launch time of exactly 0, unless
     * the shown flag is set. The defaults are 0 and -1, so with none of these keys stored the
     * result is false.
     */
    private boolean shouldShow() {
        int launchCount = preferences.getInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", 0);
        long firstLaunchTime = preferences.getLong("date_firstlaunch", -1L);
        boolean dontShowAgainChecked = preferences.getBoolean("rebranding_dialog_already_shown", false);

        if (launchCount > 0 || firstLaunchTime == 0) {
            return !dontShowAgainChecked;
        } else {
            return false;
        }
    }

    public boolean showIfNeeded() {
        if (shouldShow()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View dialogContentView = layoutInflater.inflate(R.layout.dialog_branding_layout, null);
            builder.setView(dialogContentView);
            dialog = builder.create();
            // The buttons are wired after create but before show, because they live inside the
            // inflated content view.
            setupButtons(dialogContentView);
            dialog.show();
            // Window attributes are copied and replaced after show: the width comes from a
            // dimension resource, the height wraps the content and the dialog is centred.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.dialog_branding_width);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            preferences.edit().putBoolean("rebranding_dialog_already_shown", true).apply();
            return true;
        } else {
            // The flag is set on this path too, so a user who does not qualify now will not see
            // the dialog on a later call either.
            preferences.edit().putBoolean("rebranding_dialog_already_shown", true).apply();
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOkay: {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                break;
            }

            // This is the last case, so the missing break has no effect.
            case R.id.brandingMoreDetailsBtn: {
                Uri uri = Uri.parse(context.getString(R.string.termius_web_site));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity checks whether any activity can handle the intent, because
                // startActivity would throw ActivityNotFoundException if none can.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.message_could_not_open_browser)
                            .setMessage(uri.toString())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        }

    }

    private void setupButtons(View dialogContentView) {
        TextView bodyWithLearnMore = (TextView) dialogContentView.findViewById(R.id.brandingMoreDetailsBtn);
        // The link text is parsed as HTML from a string resource.
        bodyWithLearnMore.setText(Html.fromHtml(context.getString(R.string.find_out_more_at_termius_com)));

        dialogContentView.findViewById(R.id.btnOkay).setOnClickListener(this);
        dialogContentView.findViewById(R.id.brandingMoreDetailsBtn).setOnClickListener(this);
    }

}
