package com.server.auditor.ssh.client.identities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fonts.ListSelectorFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the identities the user saved by name (visible, not deleted); shared identities are
 * left out unless the "hide_shared" argument is false. The picked item is the identity model.
 */
public class IdentitySelectionFragment extends ListSelectorFragment<Object> {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shared identities are hidden when there are no arguments or the key is absent.
        boolean hideShared = getArguments() == null || getArguments().getBoolean("hide_shared", true);
        List<Object> identities = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (IdentityDBModel model : AdapterRegistry.getInstance().getIdentityDBAdapter().getItemListWhichNotDeleted()) {
            // Hidden identities are always skipped, whatever the argument says.
            if (!model.isVisible() || (hideShared && model.isShared())) {
                continue;
            }
            // Identities and titles are added together, so each title sits at the same index as
            // its identity.
            identities.add(model.convertToIdentity());
            titles.add(model.getTitle());
        }
        return createList(inflater.getContext(), identities, titles);
    }
}
