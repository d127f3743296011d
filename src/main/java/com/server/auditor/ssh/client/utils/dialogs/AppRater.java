/*
 * Decides when to ask the user to rate the app and shows that prompt. A launch counter and a
 * first-launch timestamp in preferences drive the decision. rateIfNeeded fills in missing values
 * and stops if rating is disabled or the user opted out. checkAndShow then opens the dialog once
 * 20 launches or 30 days are reached. Every dismissal of the dialog resets both values, so the
 * next prompt waits for another 20 launches or 30 days.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.MarketUtils;

public class AppRater {

    /**
     * Counting is separate from the check, so callers choose what counts as a launch. A missing
     * key starts at 0, so the first call stores 1.
     */
    public static void incrementLaunchCount(AppPreferences preferences) {
        int launchCount = preferences.getInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", 0) + 1;
        preferences.edit().putInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", launchCount).apply();
    }

    public static void rateIfNeeded(Context context) {
        if (TermiusStorage.getInstance().isRatingDisabled()) {
            return;
        }

		AppPreferences appPreferences = getPreferences();
        SharedPreferences.Editor editor = appPreferences.edit();
		String lastReviewedVersion = appPreferences.getString("last_reviewed_version", "");
		String currentVersion = ConnectionUtils.getAppVersionName(context);

		// An empty string is the missing-key default, so the current version is recorded only the
		// first time.
		if ("".equals(lastReviewedVersion)) {
			// no version stored yet, record the current one
			editor.putString("last_reviewed_version", currentVersion);
			editor.apply();
		}
		else if (lastReviewedVersion.equals(currentVersion)) {
			// same version as the last review
		}

		// Set by the rate and don't-ask buttons; once it is true, the method returns before any
		// prompt.
		boolean alreadyRated = appPreferences.getBoolean("dontshowagain", false);
        if (alreadyRated) {
            return;
        }

		long date_firstLaunch = appPreferences.getLong("date_firstlaunch", 0);
		// 0 is the missing-key default. Stamping the current time here matters: comparing against
		// 0 would make the 30-day test pass at once.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
			editor.apply();
		}

		checkAndShow(context, editor, appPreferences);
	}


    /**
    * Checks if a certain criteria was reached and eventually triggers
    * the dialog.
    */
    private static void checkAndShow(Context context, SharedPreferences.Editor editor, AppPreferences preferences) {
        long date_firstLaunch = preferences.getLong("date_firstlaunch", 0);
        long now = System.currentTimeMillis();

        int threshold = 20;
        // The launch count is checked first. Otherwise 30 days, 30 × 24 × 60 × 60 × 1000 =
        // 2,592,000,000 ms, since the first launch also triggers the same dialog.
        if (preferences.getInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", 0) >= threshold) {
            showRateDialog(context, editor);
        }
        else if (now - date_firstLaunch >= (30L * 24L * 60L * 60L * 1000L)) // 30 days
        {
            showRateDialog(context, editor);
        }
        editor.apply();
    }

    /**
    * Shows the rating dialog
    */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        // The buttons live inside the inflated layout rather than the dialog's own button bar. One
        // click listener therefore dispatches on view id and then dismisses.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the rating dialog layout
        final View dialogContentView = inflater.inflate(R.layout.dialog_app_rate, null);

		final Button rateButton = (Button) dialogContentView.findViewById(R.id.rate_and_review_button);
		final Button laterButton = (Button) dialogContentView.findViewById(R.id.rate_later_button);
		final Button dontAskButton = (Button) dialogContentView.findViewById(R.id.dont_ask_button);

		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rate_and_review_button:
						editor.putBoolean("dontshowagain", true);
						editor.apply();
						final Uri marketPageUri = Uri.parse(MarketUtils.getMarketUrl(context));
						final Intent marketPageIntent = new Intent(Intent.ACTION_VIEW, marketPageUri);
						// resolveActivity is null when no installed app handles the URI. The link
						// is then shown in a plain dialog instead.
						if (marketPageIntent.resolveActivity(context.getPackageManager()) != null) {
							context.startActivity(marketPageIntent);
						} else {
							new AlertDialog.Builder(context)
									.setTitle(R.string.message_could_not_open_browser)
									.setMessage(marketPageUri.toString())
									.setPositiveButton(android.R.string.ok, null)
									.show();
						}
						// Stored without apply here. The dismiss that follows calls
						// resetLaunchCount on the same editor, and its apply writes this value
						// too.
						editor.putString("last_reviewed_version", ConnectionUtils.getAppVersionName(context));
						break;
					case R.id.rate_later_button:
						resetLaunchCount(editor);
						break;
					case R.id.dont_ask_button:
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.apply();
						}
						break;
				}
				dialog.dismiss();
			}
		};

		rateButton.setOnClickListener(listener);
		laterButton.setOnClickListener(listener);
		dontAskButton.setOnClickListener(listener);

        dialog.setView(dialogContentView);
        // Runs on every dismissal, including each button click (all end in dismiss) and the back
        // key. The counter and window therefore reset whatever the user chose.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                resetLaunchCount(editor);
            }
        });

        dialog.show();
    }

	/**
	 * Zeroes the launch count and restarts the 30-day window from now.
	 */
	private static void resetLaunchCount(SharedPreferences.Editor editor) {
		editor.putInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", 0);
		editor.putLong("date_firstlaunch", System.currentTimeMillis());
		editor.apply();
	}

	private static AppPreferences getPreferences() {
		return TermiusStorage.getInstance().getPreferences();
	}
}
