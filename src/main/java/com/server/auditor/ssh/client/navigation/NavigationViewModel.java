/*
 * Shared state for the navigation screens, fetched from the activity's ViewModel store by the
 * premium price fragments, which observe priceMajor and firstLine. It holds LiveData for the
 * selected item, a BillingManager-typed event slot, two text lines and the price parts, plus plain
 * title and enabled fields. The LiveData objects are handed out mutable, so any holder can set
 * values that all observers then see.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.billing.BillingManager;

public final class NavigationViewModel extends ViewModel {
    /**
     * enabled and title are plain fields, not LiveData, so their changes are not pushed to
     * observers and readers must read them again.
     */
    private boolean enabled = true;
    private final MutableLiveData<String> firstLine = new MutableLiveData<>();
    private MutableLiveData<BillingManager> events = new MutableLiveData<>();
    private final MutableLiveData<String> priceAmount = new MutableLiveData<>();
    private final MutableLiveData<String> priceMajor = new MutableLiveData<>();
    private final MutableLiveData<String> priceMinor = new MutableLiveData<>();
    private final MutableLiveData<Integer> selectedItem = new MutableLiveData<>();
    private final MutableLiveData<String> secondLine = new MutableLiveData<>();
    /**
     * Starts empty rather than null, so getTitle returns "" until setTitle is called.
     */
    private String title = "";

    public final MutableLiveData<Integer> getSelectedItem() {
        return this.selectedItem;
    }

    public final MutableLiveData<BillingManager> getEvents() {
        return this.events;
    }

    public final String getTitle() {
        return this.title;
    }

    public final MutableLiveData<String> getFirstLine() {
        return this.firstLine;
    }

    public final MutableLiveData<String> getSecondLine() {
        return this.secondLine;
    }

    public final MutableLiveData<String> getPriceAmount() {
        return this.priceAmount;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final MutableLiveData<String> getPriceMajor() {
        return this.priceMajor;
    }

    public final MutableLiveData<String> getPriceMinor() {
        return this.priceMinor;
    }
    
    public final void setEnabled(boolean z) {
        this.enabled = z;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final void handleMessage(String str) {

    }
}
