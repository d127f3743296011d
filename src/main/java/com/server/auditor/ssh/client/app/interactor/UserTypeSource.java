/*
 * Exposes account state as observable LiveData with an explicit refresh call, plus a separate
 * refresh callback.
 */
package com.server.auditor.ssh.client.app.interactor;

import androidx.lifecycle.LiveData;

import com.server.auditor.ssh.client.models.AccountState;

public interface UserTypeSource {

    LiveData<AccountState> getState();

    void refresh();

    interface Refreshable {
        void onRefresh();
    }
}
