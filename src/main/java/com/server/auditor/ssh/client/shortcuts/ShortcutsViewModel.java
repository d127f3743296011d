/*
 * Holds a refresh signal that ShortcutsFragment observes, through the activity's scope, to reload
 * its groups whenever it is set.
 */
package com.server.auditor.ssh.client.shortcuts;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ShortcutsViewModel extends ViewModel {
    private MutableLiveData<Boolean> refreshSignal = new MutableLiveData<>();

    public MutableLiveData<Boolean> getRefreshSignal() {
        return refreshSignal;
    }
}
