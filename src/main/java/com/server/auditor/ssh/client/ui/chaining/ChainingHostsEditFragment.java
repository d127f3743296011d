/*
 * Screen for editing the ordered chain of hosts that a connection passes through before reaching
 * connectionTarget. newInstance packs the target, the existing ChainingHost and the edited host
 * into arguments. onCreate unpacks them and copies the chain into chainedHosts and the adapter.
 * setupViews wires a host picker, the list and a clear button. refreshList keeps the picker's
 * exclusion list and the "connection to" label in step with chainedHosts, and every change to
 * chainedHosts is mirrored into the adapter. saveHost writes the list back into the ChainingHost,
 * notifies the listener and pops the back stack.
 */
package com.server.auditor.ssh.client.ui.chaining;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.chaining.HostChainAdapter;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.fragments.hostngroups.z0.ChainingHostPicker;
import com.server.auditor.ssh.client.host.editor.EditorFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class ChainingHostsEditFragment extends EditorFragment implements CountProvider {

    /**
     * Working copy of the chain; index 0 is treated as the hop whose name appears in the
     * "connection to" label.
     */
    private List<Host> chainedHosts;
    private HostChainAdapter hostsAdapter;
    /**
     * Host chosen in the picker. It is held here and added to the chain the next time setupViews
     * runs.
     */
    private Host pickedHost;
    private TextView connectionToView;
    private Button clearButton;

    private String connectionTarget;
    private ChainingHost chainingHost;
    private ChainingHostsListener saveListener;
    private Host editedHost;

    public static ChainingHostsEditFragment newInstance(final String connectionTarget,
    final ChainingHost chainingHosts, final Host editedHost){
        ChainingHostsEditFragment fragment = new ChainingHostsEditFragment();

        Bundle args = new Bundle();
        args.putString("bundle_host_key", connectionTarget);
        args.putParcelable("bundle_chaining_hosts_key", chainingHosts);
        args.putParcelable("bundle_edited_host", editedHost);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The list is created here so that it exists before onCreate adds to it; fragments also need a
     * public no-argument constructor for recreation.
     */
    public ChainingHostsEditFragment(){
        chainedHosts = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if(getArguments().containsKey("bundle_host_key")) {
                connectionTarget = getArguments().getString("bundle_host_key");
            }

            if(getArguments().containsKey("bundle_chaining_hosts_key")) {
                chainingHost = getArguments().getParcelable("bundle_chaining_hosts_key");
            }

            if(getArguments().containsKey("bundle_edited_host")) {
                editedHost = getArguments().getParcelable("bundle_edited_host");
            }
        }

        // With no chain in the arguments, the screen starts with an empty list.
        if (chainingHost != null ) {
            chainedHosts.addAll(chainingHost.getHostList());
        }

        hostsAdapter = new HostChainAdapter(getContext());
        hostsAdapter.replaceHosts(chainedHosts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.chaining_hosts_edit_fragment, container, false);
        setupViews(view);

        return wrapContent(view);
    }

    private void setupViews(View view) {
        final ChainingHostPicker hostPicker = new ChainingHostPicker(getActivity(),
                getFragmentManager(), R.id.content_frame, host -> {
            pickedHost = host;
        });

        final ViewGroup hostPickerTarget = (ViewGroup) view.findViewById(R.id.host_picker_root);
        hostPicker.attachTo(hostPickerTarget);

        LinearLayout mContentView = (LinearLayout) view.findViewById(R.id.expandable_layout);
        mContentView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        mContentView.getLayoutTransition().setDuration(200);

        LinearInterpolator linearInterpolator = new LinearInterpolator();
        mContentView.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, linearInterpolator);

        // Consumes a pending pick when the view is rebuilt. Inserting at index 0 puts it at the
        // front, so it becomes the host named in the label, and pickedHost is cleared so the pick
        // is not added twice.
        if (pickedHost != null) {
            chainedHosts.add(0, pickedHost);
            hostsAdapter.addHost(pickedHost);
            pickedHost = null;
        }

        connectionToView = (TextView) view.findViewById(R.id.connectionToTextView);
        connectionToView.setText(String.format(getString(R.string.chaining_connection_to),
                connectionTarget));

        // Runs after the label is first set to the target, so a non-empty chain overwrites it with
        // the first host's name.
        refreshList(hostPicker);

        RecyclerView hostsRecyclerView = (RecyclerView) view.findViewById(R.id.hostsRecyclerView);
        hostsRecyclerView.setItemAnimator(new FadeInAnimator());
        hostsRecyclerView.getItemAnimator().setAddDuration(500);
        hostsRecyclerView.getItemAnimator().setRemoveDuration(500);
        hostsRecyclerView.getItemAnimator().setMoveDuration(500);
        hostsRecyclerView.getItemAnimator().setChangeDuration(500);
        // This list never scrolls vertically on its own.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        hostsRecyclerView.setLayoutManager(layoutManager);
        hostsRecyclerView.setAdapter(hostsAdapter);

        TextView finalHostTextView = (TextView) view.findViewById(R.id.finalHostTextView);
        finalHostTextView.setText(connectionTarget);

        clearButton = (Button) view.findViewById(R.id.clearAllButton);

        // INVISIBLE rather than GONE keeps the button's space in the layout when the chain is
        // empty.
        if(chainedHosts.size() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }

        clearButton.setOnClickListener(v -> {
            // List and adapter are cleared together. The picker is then refreshed so the removed
            // hosts can be picked again, and the label falls back to the target.
            chainedHosts.clear();
            hostsAdapter.clearHosts();
            refreshList(hostPicker);
            clearButton.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    protected void saveHost() {
        if (saveListener != null) {
            if (chainingHost != null) {
                chainingHost.setHostList(chainedHosts);
            } else {
                // When no chain was passed in, a new ChainingHost is built around the current
                // list.
                chainingHost = new ChainingHost(null, chainedHosts);
            }

            saveListener.onChainingHostsChanged(chainingHost);
        }

        // Runs whether or not a listener is set, when a chaining host exists.
        if (chainingHost != null) {
            chainingHost.setHostList(chainedHosts);
        }
        getFragmentManager().popBackStack();
    }

    public void setSaveListener(ChainingHostsListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * The picker is given the hosts to exclude: the edited host, plus every host already in the
     * chain. For a chain [A, B] while editing host E, the picker receives [E, A, B].
     */
    private void refreshList(ChainingHostPicker hostPicker) {
        List<Host> excludeIds = new ArrayList<>();
        // The contains check keeps the edited host from being listed twice when it is already in
        // the chain.
        if (editedHost != null && !chainedHosts.contains(editedHost)) {
            excludeIds.add(editedHost);
        }
        excludeIds.addAll(chainedHosts);
        hostPicker.setHosts(excludeIds);

        if (connectionToView != null) {
            connectionToView.setText(String.format(getString(R.string.chaining_connection_to),
                    chainedHosts.isEmpty() ? connectionTarget : chainedHosts.get(0).getReadableHostname()));
        }
    }

    @Override
    public void setupTextWatcher() {

    }

    @Override
    public boolean isFormEmpty() {
        return false;
    }

    @Override
    public int getCount() {
        return R.string.edit_chain;
    }

    public interface ChainingHostsListener {
        void onChainingHostsChanged(ChainingHost chainingHost);
    }
}
