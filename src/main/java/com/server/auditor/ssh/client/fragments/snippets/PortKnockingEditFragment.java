/*
 * Edits one port-knocking entry: a title, an optional remote host and an ordered list of
 * port/protocol rules, then saves it as a new record or as an update to the loaded one. onCreate
 * parses the stored expression into the shared rules list, and onCreateView builds an adapter over
 * that same list. The adapter's listener callbacks and drag-and-drop therefore edit the rows that
 * saveGroup later checks and turns back into an expression. The list always holds a header row
 * first and a footer row last, and rule rows sit between them, so index arithmetic in the
 * callbacks is relative to those two rows. Saving needs every rule to have a non-zero port; it
 * then starts a full sync and posts the saved item on the event bus.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.z0.AliasOrHostLabelProvider;
import com.server.auditor.ssh.client.fragments.hostngroups.z0.HostPickerView;
import com.server.auditor.ssh.client.host.editor.BaseEditorFragment;
import com.server.auditor.ssh.client.knocking.ConfigurableForwardRule;
import com.server.auditor.ssh.client.knocking.Protocol;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements CountProvider only to supply the editor's title string resource through getCount.
 */
public class PortKnockingEditFragment extends BaseEditorFragment implements CountProvider {

    /**
     * Backed by the rules list below; header, rule and footer rows share one adapter.
     */
    private RecyclerView ruleRecycler;
    private PortKnockingAdapter rulesAdapter;
    /**
     * Assigned after the adapter is built, but only read by the adapter's drag handle lambda,
     * which runs later on user input.
     */
    private ItemTouchHelper touchHelper;
    private EditText titleInput;
    private View detachHostView;
    private HostPickerView hostPicker;
    /**
     * Replaced by a blank model in onCreate when no argument is given, so it is set for the rest
     * of the fragment's life.
     */
    private PortKnockingDBModel portKnockingModel;
    /**
     * Set by the picker callback, by the stored host id in onCreateView, or cleared by the detach
     * button; buildModel maps it to a database host id.
     */
    private Host selectedHost;
    /**
     * Created once and kept across view recreation; the adapter holds this exact list, so edits
     * here must be followed by an adapter notify call.
     */
    private List<PortKnockingAdapter.PortKnockingRow> rules = new ArrayList<>();


    /**
     * A null model leaves the fragment with no arguments, which onCreate treats as a new entry.
     */
    public static PortKnockingEditFragment newInstance(PortKnockingDBModel portKnocking) {
        PortKnockingEditFragment fragment = new PortKnockingEditFragment();
        if (portKnocking != null) {
            Bundle args = new Bundle();
            args.putParcelable("bundle_snippet_key", portKnocking);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Runs on each onStart after the view exists.
     */
    private void refreshContent() {
        // Writes the title only while the field is empty, so text typed before the fragment was
        // stopped is not overwritten on return.
        if (portKnockingModel != null && TextUtils.isEmpty(titleInput.getText())) {
            titleInput.setText(portKnockingModel.getTitle());
        }
        // Posting defers the full redraw until the RecyclerView is free to handle it, rather than
        // notifying during the current layout.
        ruleRecycler.post(new Runnable() {
            @Override
            public void run() {
                rulesAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The picker opens its list in R.id.content_frame of the host activity; getActivity() must be
     * non-null, which holds when called from onCreate.
     */
    private void initHostPicker() {
        hostPicker = new HostPickerView(
                getActivity(),
                getActivity().getSupportFragmentManager(),
                R.id.content_frame,
                BucketListFragment.ListType.PortKnocking,
                host -> {
                    // A null pick keeps the previous selection; any host that is not remote throws
                    // instead of being stored.
                    if (host != null) {
                        if (host.getHostType() == HostType.remote) {
                            selectedHost = host;
                        } else {
                            throw new IllegalArgumentException("Selected host has invalid type");
                        }
                    }
                }
        );
        hostPicker.setLabelProvider(new AliasOrHostLabelProvider());
    }

    /**
     * Editing is blocked only for a shared entry when the current user is not the team owner.
     */
    private boolean isReadOnly() {
        return portKnockingModel != null
                && portKnockingModel.isShared()
                && !TermiusStorage.getInstance().isTeamOwner();
    }

    /**
     * Must run after hostPicker has been attached to its view, since it pushes the selection into
     * the picker.
     */
    private void updateDetachButton() {
        if (selectedHost != null) {
            hostPicker.selectHost(selectedHost);
            detachHostView.setVisibility(View.VISIBLE);
        } else {
            detachHostView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds header, one row per parsed rule, then footer; for example "7000:TCP, 8000:udp,9000"
     * becomes header, 7000/TCP, 8000/UDP, 9000/TCP, footer.
     */
    private void loadRules() {

        // A missing expression is treated as empty, which yields only the placeholder rule below.
        String expression = portKnockingModel != null ? portKnockingModel.getExpression() : "";

        // Clearing first keeps a second call from duplicating rows.
        rules.clear();

        rules.add(new PortKnockingAdapter.PortKnockingRow("Knock sequence"));

        // remove all whitespace
        expression = expression.replaceAll("\\s", "");

        for (String portTypePair : expression.split(",")) {

            // Skips the empty piece left by an empty expression or a doubled comma such as
            // "7000,,8000".
            if(portTypePair.isEmpty()) {
                continue;
            }

            String[] portTypePairStr = portTypePair.split(":");
            // A pair made only of colons, such as ":", splits to an empty array and is skipped.
            if (portTypePairStr.length <= 0) {
                continue;
            }

            // A non-numeric port throws NumberFormatException, which propagates out of onCreate.
            int portNumber = Integer.parseInt(portTypePairStr[0].trim());

            // A suffix is matched without regard to case; "P" marks a pause step.
            if (portTypePairStr.length == 2) {
                String protocolType = portTypePairStr[1].trim();
                if (protocolType.equalsIgnoreCase("TCP")) {
                    rules.add(new PortKnockingAdapter.PortKnockingRow(new ConfigurableForwardRule(portNumber, Protocol.TCP)));
                } else if (protocolType.equalsIgnoreCase("UDP")) {
                    rules.add(new PortKnockingAdapter.PortKnockingRow(new ConfigurableForwardRule(portNumber, Protocol.UDP)));
                } else if (protocolType.equalsIgnoreCase("P")) {
                    rules.add(new PortKnockingAdapter.PortKnockingRow(new ConfigurableForwardRule(portNumber, Protocol.Pause)));
                } else {
                    // Any other suffix ends parsing here, so pairs after it are not read.
                    return;
                }
            } else {
                // A pair without a protocol suffix, or with more than one colon, is stored as TCP.
                rules.add(new PortKnockingAdapter.PortKnockingRow(new ConfigurableForwardRule(portNumber, Protocol.TCP)));
            }
        }

        // Only the header is present, so no rule was parsed; a port-0 TCP row gives the user a
        // first rule to fill in.
        if (rules.size() == 1) {
            rules.add(
                    new PortKnockingAdapter.PortKnockingRow(new ConfigurableForwardRule(0, Protocol.TCP))
            );
        }

        // The no-argument row is the footer; onAddRule inserts new rules just before it.
        rules.add(new PortKnockingAdapter.PortKnockingRow());
    }

    /**
     * Joins each non-zero rule's own toString() with commas, in list order, so a drag reorder
     * changes the saved sequence; header and footer rows are skipped by type.
     */
    private String buildExpression() {
        StringBuilder sb = new StringBuilder();
        for (PortKnockingAdapter.PortKnockingRow row : rules) {
            // row type 0 is a rule row
            if (row.getRowType() == 0) {
                // Port 0 marks an unfilled rule and is left out of the expression.
                if (row.rule.getIndex() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(row.rule.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Server id, update time, local id and shared flag are copied from the loaded model, so a save
     * overwrites that record instead of creating a second one.
     */
    private PortKnockingDBModel buildModel() {
        PortKnockingDBModel model = new PortKnockingDBModel(
                titleInput.getText().toString(),
                buildExpression(),
                null
        );
        if (portKnockingModel != null) {
            model.setIdOnServer(portKnockingModel.getIdOnServer());
            model.setUpdatedAtTime(portKnockingModel.getUpdatedAtTime());
            model.setIdInDatabase(portKnockingModel.getIdInDatabase());
            model.setShared(portKnockingModel.isShared());
        }

        if (selectedHost != null) {
            // The picker's host id is a local id; it is mapped to the stored host record, and the
            // record's database id is what the entry keeps.
            HostDBModel hostModel = (HostDBModel) AdapterRegistry
                    .getInstance()
                    .getHostsDBAdapter()
                    .getItemByLocalId(selectedHost.getId());

            if (hostModel != null) {
                model.setHostId(hostModel.getIdInDatabase());
            } else {
                // A selected host with no stored record leaves the entry unlinked rather than
                // keeping a stale id.
                model.setHostId(null);
            }
        } else {
            model.setHostId(null);
        }

        return model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            portKnockingModel = getArguments().
                    getParcelable("bundle_snippet_key");
        }

        if (portKnockingModel == null) {
            // A blank model with database id 0, which saveGroup treats as new and posts rather
            // than puts.
            portKnockingModel = new PortKnockingDBModel("", "", 0L);
        }

        // The picker and the rule rows are set up here, not in onCreateView, so both outlive view
        // recreation.
        initHostPicker();

        loadRules();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Sets the first menu item's icon alpha from a resource; this assumes the menu has at
        // least one item.
        menu.getItem(0).getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
        ThemeUtils.setMenuIconsColorForTheme(menu, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View root = inflater.inflate(R.layout.port_knocking_edit_fragment, container, false);

        ruleRecycler = root.findViewById(R.id.portKnockingRuleRecycler);
        ruleRecycler.setHasFixedSize(true);

        // The listener below mutates the same rules list the adapter draws from, then notifies it.
        rulesAdapter = new PortKnockingAdapter(
                rules,
                new PortKnockingAdapter.PortKnockingListener() {
                    @Override
                    public void onTypeChanged(int position, Protocol protocol) {
                        // Positions outside the list, such as a recycled holder reporting a stale
                        // or invalid index, are ignored.
                        if (position < 0 || position >= rules.size()) {
                            return;
                        }

                        ConfigurableForwardRule rule = rules.get(position).rule;
                        // Binding a row sets its spinner, which reports the row's own type while
                        // the list is laid out: nothing changed, so nothing is redrawn.
                        if (rule.getProtocol() == protocol) {
                            return;
                        }

                        // Each case stores the reported protocol; the default case leaves the rule
                        // as it was.
                        switch (protocol) {
                            case TCP:
                                rule.setProtocol(Protocol.TCP);
                                break;
                            case UDP:
                                rule.setProtocol(Protocol.UDP);
                                break;
                            case Pause:
                                rule.setProtocol(Protocol.Pause);
                                break;
                            default:
                                break;
                        }
                        rulesAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onRemoveRule(int position) {
                        // A list of only one row has no rule row to remove.
                        if (rules.size() <= 1) {
                            return;
                        }

                        // The footer position and anything past it cannot be removed.
                        if (position >= rules.size() - 1) {
                            return;
                        }

                        rules.remove(position);
                        rulesAdapter.notifyItemRemoved(position);
                    }

                    @Override
                    public void onPortChanged(int position, int port) {
                        // Ignores positions outside the list, as onTypeChanged does.
                        if (position < 0 || position >= rules.size()) {
                            return;
                        }

                        // Any non-zero port is stored; a 0 is stored only for a rule that is not
                        // the last one. With rows header, A, B, footer (size 4), clearing A
                        // (position 1 < 2) stores 0, but clearing B (position 2) keeps B's old
                        // port.
                        if (port != 0 && rules.get(position).rule.getIndex() != 0) {
                            rules.get(position).rule.setIndex(port);
                        } else if (port != 0 && rules.get(position).rule.getIndex() == 0) {
                            rules.get(position).rule.setIndex(port);
                        } else if (port == 0 && position < rules.size() - 2) {
                            rules.get(position).rule.setIndex(port);
                        }

                        // A full redraw follows every call, including the case where nothing was
                        // stored.
                        rulesAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onAddRule() {
                        // Inserts at size - 1, just before the footer, so the footer stays last.
                        rules.add(
                                rules.size() - 1,
                                new PortKnockingAdapter.PortKnockingRow(
                                        new ConfigurableForwardRule(
                                                0,
                                                Protocol.TCP
                                        )
                                )
                        );

                        // After the insert the new row sits at size - 2, one above the footer.
                        rulesAdapter.notifyItemInserted(rules.size() - 2);
                    }
                },
                viewHolder -> touchHelper.startDrag(viewHolder)
        );

        ruleRecycler.setAdapter(rulesAdapter);
        ruleRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // Lets rows be reordered by drag, started through the adapter's drag handle callback.
        DragItemTouchCallback moveToTopCallback = new DragItemTouchCallback(rulesAdapter);
        touchHelper = new ItemTouchHelper(moveToTopCallback);
        touchHelper.attachToRecyclerView(ruleRecycler);

        detachHostView = root.findViewById(R.id.detachHost);

        titleInput = root.findViewById(R.id.editForTitleOfSnippet);

        // Loads the stored host only when none is selected yet, so a choice made in the picker
        // survives the view being rebuilt.
        if (selectedHost == null && portKnockingModel != null &&
                portKnockingModel.getHostId() != null) {
            selectedHost = AdapterRegistry
                    .getInstance()
                    .getHostsDBAdapter()
                    .getApplicationModel(portKnockingModel.getHostId());
        }

        // Detach clears the selection and the model's host id, then re-attaches the picker to its
        // emptied container so it redraws without a host.
        detachHostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedHost = null;
                hostPicker.selectHost(null);
                if (portKnockingModel != null) {
                    // Sets 0 rather than null on the loaded model, so the check in this method
                    // still sees a non-null host id if the view is rebuilt later.
                    portKnockingModel.setHostId(0L);
                }
                ViewGroup hostPickerRoot = root.findViewById(R.id.host_picker_root);
                hostPickerRoot.removeAllViews();
                hostPicker.attachTo(hostPickerRoot);
                detachHostView.setVisibility(View.GONE);
            }
        });

        initHintLink(root);

        setupExtras();

        // The picker must be attached before updateDetachButton pushes the current host into it.
        hostPicker.attachTo(root.findViewById(R.id.host_picker_root));

        updateDetachButton();

        hideFloatingMenu();

        return wrapContent(root);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshContent();
    }



    /**
     * Read-only entries show an alert and save nothing. Every rule row must have a non-zero port,
     * otherwise required-field errors are shown and nothing is saved. A list with no rule rows
     * returns without any message.
     */
    @Override
    protected void saveGroup() {
        if (isReadOnly()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.alert_edit_only_owner)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        int rulesCount = 0;
        for (int pos = 0; pos < rules.size(); ++pos) {
            PortKnockingAdapter.PortKnockingRow row = rules.get(pos);
            // row type 0 is a rule row
            if (row.getRowType() != 0) {
                continue;
            }

            // The first port-0 rule stops the scan, so one empty rule blocks the whole save.
            if (row.rule.getIndex() == 0) {
                rulesAdapter.setRequiredErrors(true);
                rulesAdapter.notifyDataSetChanged();
                return;
            }
            rulesCount++;
        }

        if (rulesCount == 0) {
            return;
        }

        // Clears errors that an earlier failed save may have left visible.
        rulesAdapter.setRequiredErrors(false);
        rulesAdapter.notifyDataSetChanged();

        PortKnockingDBModel portKnocking = buildModel();

        // Database id 0 means the record was never stored, so it is posted as new; otherwise the
        // loaded record is updated in place.
        if (portKnockingModel == null || portKnockingModel.getIdInDatabase() == 0) {
            AdapterRegistry
                    .getInstance()
                    .getPortKnockingApiAdapter()
                    .postItem(portKnocking);
        } else {
            AdapterRegistry
                    .getInstance()
                    .getPortKnockingApiAdapter()
                    .putItem(portKnocking);
        }

        // Closes the editor before syncing so the user returns to the list right away.
        getFragmentManager().popBackStack();
        AdapterRegistry
                .getInstance()
                .getSyncServiceHelper()
                .startFullSync();
        // Listeners receive the saved model wrapped as a list item.
        EventBusHolder.getEventBus().post(new SnippetItemWrapper(new PortKnockingItem(portKnocking)));
    }


    /**
     * Removes the activity's floating action buttons while the editor is shown; an activity
     * without that menu is left as it is.
     */
    protected void hideFloatingMenu() {
        FloatingActionMenu floatingActionMenu = (FloatingActionMenu) getActivity().
                findViewById(R.id.floating_action_menu);
        if (floatingActionMenu != null) {
            floatingActionMenu.removeAllMenuButtons();
            floatingActionMenu.hideMenuButton(false);
        }
    }

    @Override
    public int getCount() {
        return R.string.port_knocking_new;
    }

    @Override
    public void addTextWatcher() {

    }

    @Override
    public boolean isNameEmpty() {
        return false;
    }


    /**
     * Turns the text from "More information" to the end of the hint into a bold, un-underlined
     * link to the port-knocking article. The span start comes from indexOf, so the hint string
     * resource must contain that phrase.
     */
    private void initHintLink(View root) {
        final TextView messageView = root.findViewById(R.id.overhead_hint_view);
        final SpannableString messageText = new SpannableString(getString(R.string.port_knocking_create_hint));
        final int startLink = messageText.toString().indexOf("More information");
        messageText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String link = "https://en.wikipedia.org/wiki/Port_knocking";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // Checks that some app can handle the link before starting it; with none, the link
                // is shown in an alert instead.
                if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(R.string.message_could_not_open_browser)
                            .setMessage(link)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, startLink, messageText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageText.setSpan(new StyleSpan(Typeface.BOLD),startLink, messageText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.setText(messageText);
        // LinkMovementMethod is what routes taps to the ClickableSpan; the transparent highlight
        // avoids a colored flash on tap.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setHighlightColor(Color.TRANSPARENT);
    }


    private void setupExtras() {

    }

}
