/*
 * Wires two entries of an About settings category: one shows a version-stamped summary and opens
 * the app's store page, the other opens the web site address from resources. initPreferences looks
 * both entries up and registers this object as their click listener, and onPreferenceClick tells
 * them apart by reference. A link is opened only when some activity can handle the VIEW intent;
 * otherwise an alert shows the raw address so the user can still reach it.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.settings.BasePreferenceHandler;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.MarketUtils;

public class AboutPreferences extends BasePreferenceHandler implements Preference.OnPreferenceClickListener{

    private Preference rateItPreference;
    private Preference visitSitePreference;

    public AboutPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void setupRateItPreference(){
        rateItPreference = findPreferenceByResId(R.string.settings_key_rate_it);
        String rateSummary = context.getString(R.string.settings_rate_summary);
        String buildVersion = "4.5.2";
        // The resource string is used as a format template, so a template such as "Version %s"
        // yields "Version 4.5.2".
        String summaryText = String.format(rateSummary, buildVersion);
        rateItPreference.setSummary(summaryText);
        rateItPreference.setOnPreferenceClickListener(this);
    }

    private void setupVisitSitePreference(){
        visitSitePreference = findPreferenceByResId(R.string.settings_key_visit_site);
        visitSitePreference.setOnPreferenceClickListener(this);
    }

    @Override
    public void initPreferences() {
        setupRateItPreference();
        setupVisitSitePreference();
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Identity comparison works because the fields hold the exact instances this listener was
        // registered on.
        if (preference == rateItPreference) {
            Uri appLink = Uri.parse(MarketUtils.getMarketUrl(context.getApplicationContext()));
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, appLink);
            // Checking resolveActivity first avoids the ActivityNotFoundException that
            // startActivity throws when no app handles the link.
            if (goToMarket.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(goToMarket);
                // The current version is recorded as reviewed only after the store page was
                // actually launched.
                preferences.edit().putString("last_reviewed_version", ConnectionUtils.getAppVersionName(context.getApplicationContext())).apply();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(appLink.toString())
                        .setPositiveButton(android.R.string.ok, null).show();
            }

        } else if (preference == visitSitePreference) {
            String address = context.getString(R.string.termius_web_site);
            final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(emailIntent);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(address)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs.
        return false;
    }
}
