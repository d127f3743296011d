/*
 * Shows the keychain list as a key picker rather than a manager. It reuses KeychainFragment but
 * replaces loadIdentities, the add button, both section headers and every action-mode callback
 * with no-ops or false. The "hide_shared" argument, read in onCreate, sets whether filterKeys
 * drops shared keys from the parent's filtered result. onCreateView pads the parent's
 * recyclerView, and onViewCreated swaps the empty-list title for a key-selection one.
 */
package com.server.auditor.ssh.client.identities;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.keymanager.LocalIdentifiable;

import java.util.ArrayList;
import java.util.List;

public class SelectKeyFragment extends KeychainFragment {
    /**
     * Set in onCreate before any filtering; true unless the arguments say otherwise.
     */
    private boolean hideShared;

    @Override
    public void onItemClick(int position, PathSelectionListener listener) {
        super.onItemClick(position, listener);
    }


    @Override
    protected List<LocalIdentifiable> filterKeys(String filter) {
        // The parent applies the text filter first, and this method only narrows that result
        // further.
        List<LocalIdentifiable> filtered = super.filterKeys(filter);
        List<LocalIdentifiable> result = new ArrayList<>();

        // With hideShared false the parent's list is copied as is. Otherwise only keys whose
        // isShared() is false are kept, in their original order.
        if (!hideShared)
        {
            result.addAll(filtered);
        } else {
            for (LocalIdentifiable key : filtered) {
                if (!key.isShared())
                    result.add(key);
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, or no "hide_shared" key in them, the value defaults to true, so
        // shared keys are hidden.
        hideShared = getArguments() == null || getArguments().getBoolean("hide_shared", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Each dimension is truncated to whole pixels by the int cast, and the left and right
        // sides get the same value.
        int paddingHorizontal = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty view may be absent from the layout, so the title is set only when it is found.
        TextView title = (TextView) view.findViewById(R.id.empty_title);
        if (title != null)
            title.setText(R.string.key_select_empty_title);
    }

    /**
     * Left empty, so the parent's own loading step does nothing in this picker.
     */
    @Override
    protected void loadIdentities() {
    }

    @Override
    protected void addNewIdentityButton() {
    }

    @Override
    protected int getEmptyHintRes() {
        return R.string.empty_hint_ssh_keys;
    }

    /**
     * No identity header item is supplied to the list, and likewise no key header below.
     */
    @Override
    protected IdentityListAdapter.IdentityListItem createIdentityHeader() {
        return null;
    }

    @Override
    protected IdentityListAdapter.IdentityListItem createKeyHeader() {
        return null;
    }

    /**
     * Returns the string resource id R.string.select_key, not a number of items.
     */
    @Override
    public int getCount() {
        return R.string.select_key;
    }

    /**
     * Returning false from onCreateActionMode stops the action mode from starting, so no
     * multi-select mode opens in the picker.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /**
     * Context clicks do nothing and report false.
     */
    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener listener) {
        return false;
    }
}
