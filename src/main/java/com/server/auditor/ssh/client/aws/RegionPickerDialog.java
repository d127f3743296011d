/*
 * Shows a list dialog of every region name from RegionUtils. The tapped name is written into the
 * region live data of the activity-scoped AwsImportViewModel, where observers such as
 * AwsImportFragment pick it up. Nothing is returned to the caller.
 */
package com.server.auditor.ssh.client.aws;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.aws.buckets.AwsImportViewModel;

import java.util.List;

public class RegionPickerDialog {

    private AlertDialog dialog;

    public RegionPickerDialog(FragmentActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // regionsStrings is filled in the same order as regions, so the click index maps straight
        // to a name. For example, which 2 sets the third region's name.
        final List<Region> regions = RegionUtils.getRegions();
        final CharSequence[] regionsStrings = new CharSequence[regions.size()];

        for (int i = 0; i < regions.size(); i++) {
            regionsStrings[i] = regions.get(i).getName();
        }

        final AwsImportViewModel viewModel = ViewModelProviders.of(activity).get(AwsImportViewModel.class);
        DialogInterface.OnClickListener listener = (dialog, which) -> viewModel.getRegionLiveData().setValue(regionsStrings[which].toString());
        dialog = builder.setTitle(R.string.regions)
                .setCancelable(true)
                .setItems(regionsStrings, listener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public void show() {
        if (dialog != null) dialog.show();
    }
}
