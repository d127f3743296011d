/*
 * Quick-connect screen shown inside the terminal side panel. It always enables suggestions and
 * keeps the soft keyboard hidden, whatever the base class returns. It hides the activity's tab
 * layout while started and shows it again on stop. Only the first onResume shows the initial
 * progress view and posts a DefaultTerminalCallback.
 */
package com.server.auditor.ssh.client.ssh.terminal.quickconnect;

import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.DefaultTerminalCallback;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectBaseFragment;
import com.server.auditor.ssh.client.utils.EventBusHolder;

public class QuickConnectFragment extends QuickConnectBaseFragment {
    private boolean firstResume = true;

    @Override
    protected boolean isSuggestionsEnabled() {
        // The base result is discarded; only the base call's side effects remain.
        super.isSuggestionsEnabled();
        return true;
    }

    @Override
    protected boolean shouldShowKeyboard() {
        super.shouldShowKeyboard();
        return false;
    }

    @Override
    public void selectAll() {
        super.selectAll();
        // inputEdit comes from the base class and can be null before its view exists.
        if (inputEdit != null)
            inputEdit.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only on the first resume: show the initial progress and notify the terminal
        if (firstResume) {
            getView().findViewById(R.id.quick_connect_initial_progress_view).setVisibility(View.VISIBLE);
            EventBusHolder.getEventBus().post(new DefaultTerminalCallback());
        }
        // Cleared after every resume, so the block above runs once per fragment instance.
        firstResume = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
        super.onStop();
    }

    @Override
    protected void postConnectionVisibility(boolean visibility) {
        //do nothing
    }
}
