/*
 * Builds the port forwarding rule form, fills it from a stored rule when one is given, and on save
 * checks the fields and writes a RuleDBModel through the port forwarding API adapter. newInstance
 * passes only the rule's database id, and onCreate loads the rule again. onCreateView fills the
 * host spinner and the hosts list in the same order, so a spinner position indexes the list.
 * saveGroup reads that position, so onCreateView must have run first.
 */
package com.server.auditor.ssh.client.ui.portforwarding;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.spinner.HostSpinnerAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.host.editor.BaseEditorFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.portforwarding.PortForwardingRulesAdapter;
import com.server.auditor.ssh.client.suggestion.item.HostItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates or edits one port forwarding rule: the host it runs on, its type, the bound address and
 * local port, and (for local and remote rules) the destination host and port. A rule with a
 * database id is put, a new one posted, then a full sync starts.
 */
public class RuleEditFragment extends BaseEditorFragment implements CountProvider {

    /**
     * Null for a new rule; otherwise the stored rule whose ids, update time and shared flag
     * saveGroup carries over.
     */
    private RuleDBModel rule;
    /**
     * Only remote hosts, in the spinner's order.
     */
    private final List<Host> hosts = new ArrayList<>();
    private Spinner hostSpinner;
    private RadioGroup typeGroup;
    private EditText labelInput, boundAddressInput, localPortInput, hostInput, remotePortInput;

    /**
     * A null rule opens an empty form for a new one; a stored rule is read again by its id.
     */
    public static RuleEditFragment newInstance(RuleDBModel rule) {
        RuleEditFragment fragment = new RuleEditFragment();
        if (rule != null) {
            Bundle args = new Bundle();
            // Only the id goes into the arguments, and onCreate reads the row again, so a
            // recreated fragment rebuilds its rule from the bundle.
            args.putLong("rule_id", rule.getIdInDatabase());
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            rule = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemByLocalId(getArguments().getLong("rule_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rule_edit_fragment, container, false);
        hostSpinner = root.findViewById(R.id.rule_host_spinner);
        typeGroup = root.findViewById(R.id.rule_type_layout);
        labelInput = root.findViewById(R.id.editForLabel);
        boundAddressInput = root.findViewById(R.id.editForBoundAddress);
        localPortInput = root.findViewById(R.id.editForLPort);
        hostInput = root.findViewById(R.id.editForHost);
        remotePortInput = root.findViewById(R.id.editForRPort);

        List<HostItem> hostItems = new ArrayList<>();
        int selected = 0;
        hosts.clear();
        for (Host host : AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            // Hosts whose type is not remote are left out of both lists, so the two lists stay the
            // same length.
            if (host.getHostType() != HostType.remote) continue;
            if (rule != null && rule.getHostId() != null && rule.getHostId() == host.getId()) {
                // selected takes the index this host is about to get: if the rule's host is the
                // third remote host, it becomes 2. With no match, or for a new rule, the first
                // host stays selected.
                selected = hosts.size();
            }
            hosts.add(host);
            hostItems.add(new HostItem(host, 0));
        }
        HostSpinnerAdapter hostAdapter = new HostSpinnerAdapter(getActivity());
        hostAdapter.setItems(hostItems);
        hostSpinner.setAdapter(hostAdapter);
        hostSpinner.setSelection(selected);

        // The listener is set before the type is checked below, so opening a dynamic rule already
        // disables the destination host and port fields.
        typeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            boolean dynamic = checkedId == R.id.dynamic_rule_type;
            hostInput.setEnabled(!dynamic);
            remotePortInput.setEnabled(!dynamic);
        });
        if (rule != null) {
            labelInput.setText(rule.getLabel());
            boundAddressInput.setText(rule.getBoundAddress());
            localPortInput.setText(String.valueOf(rule.getLocalPort()));
            hostInput.setText(rule.getHost());
            remotePortInput.setText(String.valueOf(rule.getRemotePort()));
            // Any type other than remote or dynamic is shown as local.
            typeGroup.check(PortForwardingRulesAdapter.REMOTE_RULE.equals(rule.getType()) ? R.id.remote_rule_type
                    : PortForwardingRulesAdapter.DYNAMIC_RULE.equals(rule.getType()) ? R.id.dynamic_rule_type : R.id.local_rule_type);
        } else {
            typeGroup.check(R.id.local_rule_type);
        }
        return wrapContent(root);
    }

    /**
     * Back always leaves the form; nothing is saved without the save action.
     */
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean isNameEmpty() {
        // The local port stands in for the name here: an empty port, or a view not yet created,
        // counts as empty.
        return localPortInput == null || TextUtils.isEmpty(localPortInput.getText());
    }

    @Override
    public void addTextWatcher() {
        // Needs onCreateView to have run, since localPortInput is set there.
        localPortInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the options menu, so it can react to the port field becoming
                // empty or filled.
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * Ports must be numbers from 1 to 65535; the destination is needed unless the rule is dynamic.
     * A shared rule can be changed only by the team owner.
     */
    @Override
    protected void saveGroup() {
        // The owner check runs before any field is read, so a non-owner gets the dialog and no
        // field errors.
        if (rule != null && rule.isShared() && !TermiusStorage.getInstance().isTeamOwner()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.alert_edit_only_owner)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        int checked = typeGroup.getCheckedRadioButtonId();
        String type = checked == R.id.remote_rule_type ? PortForwardingRulesAdapter.REMOTE_RULE
                : checked == R.id.dynamic_rule_type ? PortForwardingRulesAdapter.DYNAMIC_RULE : PortForwardingRulesAdapter.LOCAL_RULE;
        boolean dynamic = PortForwardingRulesAdapter.DYNAMIC_RULE.equals(type);
        // Both ports are read before any check, so each invalid field shows its error at once; a
        // dynamic rule skips the remote port and uses 0.
        int localPort = readPort(localPortInput);
        int remotePort = dynamic ? 0 : readPort(remotePortInput);
        String destination = hostInput.getText().toString().trim();
        // The error is set here, but the return happens in the combined check below, after every
        // field has been marked.
        if (!dynamic && TextUtils.isEmpty(destination)) {
            hostInput.setError(getString(R.string.required_field));
        }
        // With no remote host there is nothing to attach the rule to, so saving stops without a
        // message.
        if (hosts.isEmpty() || localPort < 0 || remotePort < 0 || (!dynamic && TextUtils.isEmpty(destination))) {
            return;
        }
        String boundAddress = boundAddressInput.getText().toString().trim();
        Host host = hosts.get(hostSpinner.getSelectedItemPosition());
        RuleDBModel model = new RuleDBModel(host.getId(), type, TextUtils.isEmpty(boundAddress) ? "127.0.0.1" : boundAddress,
                localPort, dynamic ? "" : destination, remotePort, labelInput.getText().toString().trim());
        // A rule with database id 0 is treated as new and posted, even when it was passed in.
        if (rule != null && rule.getIdInDatabase() != 0) {
            model.setIdInDatabase(rule.getIdInDatabase());
            model.setIdOnServer(rule.getIdOnServer());
            model.setUpdatedAtTime(rule.getUpdatedAtTime());
            model.setShared(rule.isShared());
            AdapterRegistry.getInstance().getPFApiAdapter().putItem(model);
        } else {
            AdapterRegistry.getInstance().getPFApiAdapter().postItem(model);
        }
        getFragmentManager().popBackStack();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * The port typed in the field, or -1 with an error shown on it.
     */
    private int readPort(EditText input) {
        try {
            int port = Integer.parseInt(input.getText().toString().trim());
            // Only 1 to 65535 passes: "22" gives 22, while "0", "70000", an empty field or "abc"
            // reach the error and give -1.
            if (port > 0 && port <= 65535) return port;
        } catch (NumberFormatException e) {
            // shown below
        }
        input.setError(getString(R.string.port_invalid));
        return -1;
    }

    @Override
    public int getCount() {
        // Returns a string resource id, the title for a new or an edited rule, not a count.
        return rule == null ? R.string.new_pf_rule : R.string.edit_pf_rule;
    }
}
