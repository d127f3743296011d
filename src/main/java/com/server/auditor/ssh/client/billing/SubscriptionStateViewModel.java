package com.server.auditor.ssh.client.billing;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.y;

public class SubscriptionStateViewModel extends ViewModel {
    /**
     * Starts as false; it is set to true when a purchase is kept until the user registers.
     */
    private y<Boolean> liveData = new y<>();

    public SubscriptionStateViewModel() {
        liveData.b(false);
    }

    public y<Boolean> getLiveData() {
        return liveData;
    }
}
