/*
 * Hosts the settings list in a plain frame built in code. The list fragment is added as a child
 * only when the frame holds none yet.
 */
package com.server.auditor.ssh.client.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.CountProvider;

/** The drawer's settings section: holds the settings list. */
public class SettingsContainerFragment extends Fragment implements CountProvider {

    /** The drawer's section title, as the other drawer sections give theirs. */
    @Override
    public int getCount() {
        // A string resource id rather than a number of items.
        return R.string.nav_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The id lets the child fragment manager place the list in this frame and find it there
        // again.
        frame.setId(R.id.settings_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After re-creation the manager restores the earlier child itself, so adding again would
        // stack a second list on top.
        if (getChildFragmentManager().findFragmentById(R.id.settings_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new MainPreferencesFragment())
                    .commit();
        }
    }
}
