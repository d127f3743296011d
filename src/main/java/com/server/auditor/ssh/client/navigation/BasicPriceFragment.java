/*
 * Shows a fixed price-plan layout as a fragment, with no data binding or listeners. It holds an
 * optional map of views that is emptied each time the fragment's view is torn down.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;

import java.util.HashMap;

public final class BasicPriceFragment extends Fragment {
    private HashMap viewCache;

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.basic_price_plan_fragment, viewGroup, false);
    }

    public void clearViewCache() {
        // The map may never have been created, so null simply means there is nothing to clear.
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super so no view references outlive the destroyed hierarchy.
        clearViewCache();
    }
}
