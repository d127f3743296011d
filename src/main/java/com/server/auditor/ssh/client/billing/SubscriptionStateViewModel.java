/*
 * Holds whether a purchase is waiting for account registration. It starts false, and
 * BillingManager sets it true when it stores a purchase for a user who is not logged in.
 */
package com.server.auditor.ssh.client.billing;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

public class SubscriptionStateViewModel extends ViewModel {
    private MutableLiveData<Boolean> liveData = new MutableLiveData<>();

    public SubscriptionStateViewModel() {
        liveData.setValue(false);
    }

    public MutableLiveData<Boolean> getLiveData() {
        return liveData;
    }
}
