package com.server.auditor.ssh.client.identities;

import android.graphics.Point;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.keymanager.LocalIdentifiable;

import java.util.ArrayList;
import java.util.List;

/**
 * Identity picker built on the keychain list: only the saved identities, without headers, add
 * button or selection mode; a tap hands the identity to the selection listener.
 */
public class IdentitySelectionFragment extends KeychainFragment {

    @Override
    protected List<LocalIdentifiable> filterKeys(String filter) {
        return new ArrayList<>();
    }

    @Override
    protected void addNewIdentityButton() {
    }

    @Override
    protected int getEmptyHintRes() {
        return R.string.empty_hint_identities;
    }

    @Override
    protected IdentityListAdapter.IdentityListItem createIdentityHeader() {
        return null;
    }

    @Override
    public int getCount() {
        return R.string.select_identity;
    }

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener listener) {
        return false;
    }
}
