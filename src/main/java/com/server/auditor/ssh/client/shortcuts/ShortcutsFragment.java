/*
 * Shows the stored shortcut groups as a vertical list in which each group can be dragged to a new
 * place, deleted with an undoable snackbar, or reset to defaults. Groups are read from the
 * shortcuts table into the fragment's list and copied into the adapter, which reorders its own
 * copy during drags. Each group carries a double sort position that drag and undo place between
 * its neighbours. When a drag ends, DragEndHandler writes the moved group, or renumbers every
 * group if positions collided. The view posts BooleanFlag false when created and true when
 * destroyed, and it reloads whenever the activity's ShortcutsViewModel signals.
 */
package com.server.auditor.ssh.client.shortcuts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.events.ShortcutsRefreshEvent;
import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.ui.layout.BgLayoutFragment;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ShortcutsFragment extends BgLayoutFragment {
    private TextView emptyText;
    private ShortcutsGroupAdapter shortcutsAdapter;
    private ShortcutsTrainDBAdapter dbAdapter;
    /**
     * The fragment's own list of loaded groups. The adapter keeps a separate copy filled through
     * setGroups, so changes made here show only after setGroups and a notify.
     */
    private List<ShortcutGroup> groups = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Undo handler for the current snackbar. It is replaced together with the snackbar whenever no
     * snackbar is showing, so one undo restores every deletion made while that snackbar stayed
     * visible.
     */
    private UndoDeleteListener undoListener;
    private Snackbar deleteSnackbar;

    /**
     * Created in onCreateView. The drag listener built in onCreate reads it only when a drag
     * starts, by which time it has been set.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled result for request code 1234 reloads the groups and scrolls to the top.
        // Other codes and results are ignored.
        if (requestCode == 1234 && resultCode == Activity.RESULT_CANCELED) {
            refreshAfterResult();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both are null until onCreate and onCreateView have run. After that, a fresh layout
        // manager is attached and every row is rebound for the new configuration.
        if(recyclerView != null && shortcutsAdapter != null) {
            recyclerView.setLayoutManager(createLayoutManager());
            shortcutsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusHolder.getEventBus().post(new ShortcutsRefreshEvent());
        // The adapter is built once per fragment and outlives view recreation. It starts from the
        // still empty groups list, which onResume fills from the table.
        shortcutsAdapter = new ShortcutsGroupAdapter(createDragListener(), createDeleteListener());
        shortcutsAdapter.setGroups(groups);
        dbAdapter = AdapterRegistry.getInstance().getShortcutsTrainDBAdapter();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shortcuts_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = wrapWithLayoutAndMargin(inflater.inflate(R.layout.shortcuts_fragment, container, false),
                R.layout.base_fragment_with_bg, R.dimen.layout_util_no_top_margin);
        // Action bar style
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setTitle(R.string.shortcuts_title);
        }
        bindPromoImage(root);

        recyclerView = (RecyclerView) root.findViewById(R.id.shortcuts_recycler);
        recyclerView.setAdapter(shortcutsAdapter);
        recyclerView.setLayoutManager(createLayoutManager());

        emptyText = (TextView) root.findViewById(R.id.empty_text);
        emptyText.setVisibility(View.GONE);

        // support dragging
        ItemTouchCallback callback = new ItemTouchCallback(shortcutsAdapter, new DragEndHandler());
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The provider is scoped to the activity, so anything holding the same activity's
        // ShortcutsViewModel can set the signal and make this list reload.
        ViewModelProvider viewModelProvider = ViewModelProviders.of(getActivity());
        ShortcutsViewModel viewModel = viewModelProvider.get(ShortcutsViewModel.class);
        // The observer is tied to this fragment's lifecycle, and the value it receives is ignored.
        viewModel.getRefreshSignal().observe(this, (unused) -> {
            // reload the groups whenever the view model signals a change
            reloadGroups();
            shortcutsAdapter.notifyDataSetChanged();
        });

        // Posts false while this view exists. onDestroyView posts true to reverse it.
        EventBusHolder.getEventBus().post(new BooleanFlag(false));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().post(new BooleanFlag(true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.restore_default) {

            String message = getString(R.string.shortcuts_restore_default_title);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);
            SpannableStringBuilder ssb = new SpannableStringBuilder(message);
            // The span covers the whole title, so the entire title text is drawn black.
            ssb.setSpan(fcs, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(ssb);
            alertDialogBuilder
                    .setMessage(getString(R.string.shortcuts_restore_default_message))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(getString(R.string.shortcuts_restore_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming resets the list to defaults. The negative button
                                    // has no listener and only closes the dialog.
                                    ShortcutsFragment.this.resetToDefaults();
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Button colours are set in the show listener because the dialog's buttons are
            // available only once it is shown.
            alertDialog.setOnShowListener( dialog -> {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            });
            alertDialog.show();
            return true;
        }
        // Returning false leaves every other menu item to other handlers.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the table again on every resume, so groups changed while paused appear and the
        // empty text is updated.
        this.reloadGroups();
        this.shortcutsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setupFabs() {
        super.setupFabs();
        FloatingActionButton fab = this.getFab();
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.setEnabled(true);
            // The button is shown without animation, while showFab and hideFab animate.
            fab.show(false);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddGroupDialog();
                }
            });
        }
    }

    public void resetToDefaults() {
        // The adapter is emptied and redrawn before seeding, so no stale rows stay on screen while
        // the table is rebuilt. seedDefaults(false) keeps pro shortcuts when pro mode is active,
        // and reloadGroups then pulls the new rows back.
        shortcutsAdapter.setGroups(new ArrayList<ShortcutGroup>());
        shortcutsAdapter.notifyDataSetChanged();
        ShortcutsDefaultsSeeder.seedDefaults(false);
        reloadGroups();
        shortcutsAdapter.notifyDataSetChanged();
        // Resets scroll
        recyclerView.smoothScrollToPosition(0);
    }

    private void bindPromoImage(View rootView) {
        SimpleDraweeView shortcutPromoImage = (SimpleDraweeView) rootView.findViewById(R.id.shortcut_promo_image_view);
        // The preview image follows pro mode: the premium preview when it is active, the free
        // preview otherwise.
        boolean isFull = TermiusStorage.getInstance().isProModeActive();
        if (isFull) {
            shortcutPromoImage.setActualImageResource(R.drawable.premium_keyboard_preview);
        } else {
            shortcutPromoImage.setActualImageResource(R.drawable.free_keyboard_preview);
        }
    }

    private void showAddGroupDialog() {
        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        DialogFragment fragmentDialog = new CreateShortcutsDialog();
        boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
        // Tablets get a floating dialog. Phones instead add the dialog fragment into the drawer
        // layout with a back-stack entry, so Back removes it.
        if (isTablet) {
            fragmentDialog.show(fragmentManager, "default");
        } else {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.drawer_layout, fragmentDialog);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    private void showFab() {
        FloatingActionButton fab = this.getFab();
        if(fab != null) {
            fab.show(true);
        }
    }

    private void reloadGroups() {
        // Every stored group is read again and wrapped as a ShortcutGroup, in the order the
        // database adapter returns them. The list is cleared first, so repeated reloads never
        // duplicate entries.
        List<ShortcutsTrainDBModel> dbModels = dbAdapter.getItemList(null);
        groups.clear();
        for (int i = 0; i < dbModels.size(); i++) {
            ShortcutsTrainDBModel model = dbModels.get(i);
            ShortcutGroup group = new ShortcutGroup(model);
            groups.add(group);
        }
        // This only copies the list into the adapter, so callers must still notify it. The empty
        // text shows only when the table yielded no groups.
        shortcutsAdapter.setGroups(groups);
        if(groups.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        return layoutManager;
    }

    private OnDeleteClickListener createDeleteListener() {
        return new OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int adapterPosition) {
                deleteGroup(adapterPosition);
            }
        };
    }

    /**
     * Drags start from a touch on the anchor, not from a long press. The FAB is hidden here and
     * shown again by saveGroupOrder after a drop at a valid position.
     */
    private OnDragStartListener createDragListener() {
        return new OnDragStartListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder holder) {
                hideFab();
                itemTouchHelper.startDrag(holder);
            }
        };
    }

    private void deleteGroup(int position) {
        // The group is taken before removal, so undo can reinsert the same object at its old
        // index.
        ShortcutGroup group = (ShortcutGroup)shortcutsAdapter.getItem(position);

        groups.remove(position);
        shortcutsAdapter.setGroups(groups);
        shortcutsAdapter.notifyDataSetChanged();

        // Only groups with a positive id are removed from the table. Any other group is dropped
        // from the lists alone.
        if (group.getId() > 0) {
            dbAdapter.removeItemByLocalId(group.getId());
        }

        // we want cumulative deletion
        if (deleteSnackbar != null && deleteSnackbar.isShown()) {
            if (deleteSnackbar.isShown()) {
                deleteSnackbar.setText("" + (undoListener.getPendingCount() + 1)
                        + " " + getString(R.string.shortcut_groups_deleted));
            }
        } else {
            // Otherwise a new listener and snackbar replace the old ones, so the undo covers only
            // deletions made since this snackbar appeared.
            undoListener = new UndoDeleteListener();
            deleteSnackbar = SnackbarUtils.makeThemedSnackbar(
                    getActivity(), this.recyclerView, R.string.shortcuts_group_deleted_snackbar,
                    Snackbar.LENGTH_LONG);
            deleteSnackbar.setAction(R.string.undo, undoListener);
            deleteSnackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
        }
        // Pushed after the text update, so the count above covered only the earlier deletions.
        undoListener.pushDeletion(new DeletedGroup(position, group));

        deleteSnackbar.show();
    }

    private void hideFab() {
        FloatingActionButton fabButton = this.getFab();
        if(fabButton != null) {
            fabButton.hide(true);
        }
    }

    /**
     * Reloads, redraws and scrolls to the top after a cancelled result comes back.
     */
    private void refreshAfterResult() {
        reloadGroups();
        shortcutsAdapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Pairs a removed group with the list index it occupied, which undo uses to put it back.
     */
    class DeletedGroup {
        int position;
        ShortcutGroup group;

        DeletedGroup(int position, ShortcutGroup group) {
            this.position = position;
            this.group = group;
        }
    }

    class UndoDeleteListener implements View.OnClickListener {
        /**
         * Deletions are undone last first, so each index is restored into a list shaped as it was
         * when that group was removed. E.g. deleting index 2 and then index 0 from A,B,C,D gives
         * B,D; undo puts A at 0 and then C at 2.
         */
        private Stack<DeletedGroup> pendingDeletes = new Stack<>();
        void pushDeletion(DeletedGroup deletedGroup) {
            pendingDeletes.push(deletedGroup);
        }

        @Override
        public void onClick(View v) {
            while (!pendingDeletes.empty()) {
                DeletedGroup deletedGroup = pendingDeletes.pop();
                ShortcutGroup group = deletedGroup.group;
                int position = deletedGroup.position;
                long id = 0;
                // The id is reset to 0 before the model is built from the group and added to the
                // table.
                group.setId(id);

                // The sort position comes from the current neighbours. At index 0 it goes 100
                // below the first group, or 100.0 in an empty list; at the end it goes 100 above
                // the last; otherwise it takes the midpoint, e.g. neighbours at 100 and 200 give
                // 150.
                if(position == 0) {
                    if (groups.size() > 0) {
                        group.setPosition(groups.get(0).getPosition() - 100);
                    } else {
                        group.setPosition(100.0);
                    }
                } else if(position == groups.size()) {
                    group.setPosition(groups.get(groups.size() - 1).getPosition() + 100);
                } else {
                    group.setPosition(groups.get(position - 1).getPosition() + (groups.get(position).getPosition() - groups.get(position - 1).getPosition()) / 2);
                }
                // Inserted into the fragment list so that later pops see it as a neighbour when
                // they compute their own positions.
                groups.add(position, group);

                ShortcutsTrainDBModel model = new ShortcutsTrainDBModel(group);
                dbAdapter.add(model);

                shortcutsAdapter.notifyDataSetChanged();
            } // while
            // Once every entry is restored, the list is rebuilt from the table, so each group
            // carries its stored id and order.
            reloadGroups();
            recyclerView.smoothScrollToPosition(0);
        }

        int getPendingCount() {
            return pendingDeletes.size();
        }
    }

    /**
     * Persists the order after a drag ends, using the adapter's list, which onItemMove has already
     * reordered.
     */
    class DragEndHandler {
        /**
         * Renumbers every group in adapter order to 0, 100, 200 and so on, and writes each one by
         * local id. It then records the group count and the elapsed milliseconds, and logs a
         * non-fatal report.
         */
        private void repairSortOrder() {
            List<ShortcutGroup> groups = shortcutsAdapter.getGroups();
            long repairStartTime = System.currentTimeMillis();
            for (int i = 0; i < groups.size(); i++) {
                ShortcutGroup floatVector = groups.get(i);
                floatVector.setPosition(i * 100.0);
                ShortcutsTrainDBModel model = new ShortcutsTrainDBModel(floatVector);
                dbAdapter.editByLocalId(floatVector.getId(), model.toContentValues());
            }
            long repairTotalTime = System.currentTimeMillis() - repairStartTime;
            Crashlytics.setInt("Count_of_groups", groups.size());
            Crashlytics.setLong("Repair_time", repairTotalTime);
            Crashlytics.logException(new RuntimeException("Non fatal, shortcuts groups sorting collision was repaired"));
        }

        /**
         * Normally writes only the dropped group, since onItemMove changed only that group's sort
         * position. If any neighbours share a position, the whole list is renumbered instead. In
         * both cases the FAB hidden at drag start is shown again.
         */
        void saveGroupOrder(int position) {
            if(!hasDuplicatePositions()) {
                ShortcutGroup group = shortcutsAdapter.getGroups().get(position);
                ShortcutsTrainDBModel model = new ShortcutsTrainDBModel(group);
                dbAdapter.editByLocalId(group.getId(), model.toContentValues());
            } else {
                repairSortOrder();
            }
            showFab();
        }

        /**
         * Compares each position only with the one before it, so it finds equal adjacent values
         * such as 100, 150, 150. That covers every duplicate while positions are in ascending
         * order. Repeated midpoints between close neighbours can round to the same double, which
         * is how such ties arise.
         */
        private boolean hasDuplicatePositions() {
            List<ShortcutGroup> groups = shortcutsAdapter.getGroups();
            double prev = Double.MIN_VALUE;
            for (ShortcutGroup group : groups) {
                if(prev != group.getPosition()) {
                    prev = group.getPosition();
                } else {
                    return true;
                }
            }
            return false;
        }
    }
}
