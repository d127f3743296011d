package com.server.auditor.ssh.client.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

/**
 * The drawer's help and feedback section; its button opens the licences through the drawer.
 */
public class SupportFragment extends Fragment implements CountProvider {

    /** The drawer's section title, as the other drawer sections give theirs. */
    @Override
    public int getCount() {
        // This is a string resource id, not a count.
        return R.string.nav_feedback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.support_fragment, container, false);
        view.findViewById(R.id.support_licenses_button).setOnClickListener(
                v -> ((SshNavigationDrawerActivity) requireActivity()).showHelpFragment());
        return view;
    }
}
