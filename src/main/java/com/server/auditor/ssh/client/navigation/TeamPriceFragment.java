/*
 * Shows a fixed team price-plan layout as a fragment, with no data binding. An optional map of
 * views is emptied each time the fragment's view is destroyed.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;

import java.util.HashMap;

public final class TeamPriceFragment extends Fragment {
    private HashMap viewCache;

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.team_price_plan_new_design_fragment, viewGroup, false);
    }

    public void clearViewCache() {
        // A null map means nothing was cached, so clearing is skipped.
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super so no view references survive the destroyed hierarchy.
        clearViewCache();
    }
}
