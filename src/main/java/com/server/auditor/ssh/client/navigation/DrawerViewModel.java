/*
 * Holds one observable slot typed as BillingManager, handed out as mutable LiveData so writers and
 * observers share it.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.billing.BillingManager;

public class DrawerViewModel extends ViewModel {
    private MutableLiveData<BillingManager> selectedHost = new MutableLiveData<>();

    public DrawerViewModel() {
        // setValue requires the main thread, so this model must be constructed there; the slot
        // starts as null.
        resetSelection();
    }

    private void resetSelection() {
        selectedHost.setValue((BillingManager) null);
    }

    public MutableLiveData<BillingManager> getSelection() {
        return selectedHost;
    }
}
