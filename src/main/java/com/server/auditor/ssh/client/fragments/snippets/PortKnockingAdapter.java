/*
 * Backs a reorderable RecyclerView of port-knocking rules, built from a header row, editable rule
 * rows and an add row, told apart by PortKnockingRow.getRowType. The adapter only displays rule
 * values: spinner changes, port edits, removals and additions are passed to PortKnockingListener
 * by adapter position. Drag gestures go to OnStartDragListener, while onItemMove reorders the
 * shared items list. Stable ids are handed out lazily in getItemId and kept in each row.
 * setRequiredErrors turns on required-field errors for empty ports from the next bind onward.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.knocking.ConfigurableForwardRule;
import com.server.auditor.ssh.client.knocking.Protocol;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;

import java.util.Collections;
import java.util.List;

public class PortKnockingAdapter extends RecyclerView.Adapter<PortKnockingAdapter.ViewHolder> implements ItemMoveListener {

    private static final String[] protocolLabels;

    static {
        // Spinner labels indexed by spinner position. Binding selects item.getProtocol().ordinal()
        // and selection maps back through Protocol.values()[position], so this order must match
        // Protocol's ordinals, with index 2 as Pause.
        protocolLabels = new String[3];
        protocolLabels[0] = Protocol.TCP.name() + " Packet";
        protocolLabels[1] = Protocol.UDP.name() + " Packet";
        protocolLabels[2] = Protocol.Pause.name();
    }

    /**
     * Held by reference rather than copied, so onItemMove reorders the caller's own list.
     */
    private List<PortKnockingRow> items;
    /**
     * Last stable id handed out by getItemId; it only grows, so no id is reused within one
     * adapter.
     */
    private int headerCounter = 0;
    private PortKnockingListener listener;
    private OnStartDragListener dragListener;
    private boolean showRequiredErrors = false;

    public PortKnockingAdapter(List<PortKnockingRow> items,
                               PortKnockingListener listener,
                               OnStartDragListener dragListener) {
        this.items = items;
        this.listener = listener;
        this.dragListener = dragListener;
        // Stable ids let RecyclerView follow rows across moves; getItemId supplies them.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // -1 is a header, 0 an editable rule and 2 the add row; onCreateViewHolder picks the
        // layout from this value.
        return items.get(position).getRowType();
    }

    /**
     * Starts a drag on the first ACTION_DOWN on the drag anchor; returning false leaves the event
     * unconsumed, so the anchor's own touch handling still runs.
     */
    private void setupDragTouch(final PortKnockingAdapter.EditableViewHolder viewHolder) {
        viewHolder.dragAnchor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (dragListener != null) {
                            dragListener.onStartDrag(viewHolder);
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onBindViewHolder(PortKnockingAdapter.ViewHolder holder, final int position) {
        // Only editable rows carry data to bind; header and add rows are fully described by their
        // layouts. An index of 0 shows as an empty field, and with required errors on it gets the
        // error unless it is the last row; e.g. with 4 rows, positions 0 to 2 can show it but 3
        // cannot.
        if (getItemViewType(position) == 0) {
            ConfigurableForwardRule item = items.get(position).rule;
            // Holders are recycled, so an error from a previous bind is cleared first.
            holder.portField.setError(null);
            if (item.getIndex() == 0) {
                holder.portField.setText("");
                if (showRequiredErrors && position < items.size() - 1) {
                    holder.portField.setError(holder.itemView.getContext().getString(R.string.required_field));
                }
            } else {
                holder.portField.setText(String.valueOf(item.getIndex()));
            }
            // setSelection can also trigger itemSelectedListener, which then reports the bound
            // type back through onTypeChanged.
            holder.typeSpinner.setSelection(item.getProtocol().ordinal());
            // Pause rules hold a duration, so the same field is relabelled as a time instead of a
            // port.
            if (item.getProtocol() != Protocol.Pause) {
                holder.portField.setFloatingLabelText(holder.portField.getContext().getString(R.string.port_knocking_port_title));
                holder.portField.setHint(holder.portField.getContext().getString(R.string.port_knocking_port_title));
            } else {
                holder.portField.setFloatingLabelText(holder.portField.getContext().getString(R.string.port_knocking_time_title));
                holder.portField.setHint(holder.portField.getContext().getString(R.string.port_knocking_duration_text));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // A row starts at -1 and gets the next counter value the first time its id is requested;
        // e.g. three fresh rows queried in order get 1, 2 and 3, and keep them after moves because
        // the id is stored in the row.
        if (items.get(position).getPosition() < 0) {
            headerCounter++;
            items.get(position).setPosition(headerCounter);
        }
        return items.get(position).getPosition();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public PortKnockingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Only editable rows get the drag hookup; type -1 uses the header layout, and every other
        // type, including 2, uses the add-row layout.
        if (viewType == 0) {
            view = layoutInflater.inflate(R.layout.port_knocking_editable_item_layout, parent, false);
            EditableViewHolder viewHolder = new EditableViewHolder(view, listener);
            setupDragTouch(viewHolder);
            return viewHolder;
        } else if (viewType == -1) {
            view = layoutInflater.inflate(R.layout.port_knocking_header_layout, parent, false);
            return new ViewHolder(view, listener);
        } else {
            view = layoutInflater.inflate(R.layout.add_port_knocking_item_layout, parent, false);
            return new ViewHolder(view, listener);
        }
    }

    /**
     * Does not notify the adapter, so visible rows change only when they are next bound.
     */
    public void setRequiredErrors(boolean showRequiredErrors) {
        this.showRequiredErrors = showRequiredErrors;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Targets 0 and the last position are refused, which keeps the first and last rows in
        // place. The move is done by swapping neighbours one step at a time; e.g. from 1 to 3
        // swaps (1,2) and then (2,3), so the row lands at 3 and the old rows 2 and 3 shift up to 1
        // and 2.
        if (toPosition < items.size() - 1 && toPosition > 0) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    static class EditableViewHolder extends ViewHolder {
        /**
         * This initialiser runs before the constructor body, but it reads typeSpinner, portField
         * and listener only when a selection arrives, by which time they have been assigned.
         */
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int pos = getAdapterPosition();
                // -1 means the holder has no adapter position; the listener is then skipped, but
                // the label below still updates.
                if (listener != null && pos != -1) {
                    listener.onTypeChanged(pos, Protocol.values()[position]);
                }

                // Spinner position 2 is the Pause label, so this matches the labelling done in
                // onBindViewHolder.
                if (typeSpinner.getSelectedItemPosition() != 2) {
                    portField.setFloatingLabelText(portField.getContext().getString(R.string.port_knocking_port_title));
                    portField.setHint(portField.getContext().getString(R.string.port_knocking_port_title));
                } else {
                    portField.setFloatingLabelText(portField.getContext().getString(R.string.port_knocking_time_title));
                    portField.setHint(portField.getContext().getString(R.string.port_knocking_duration_text));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        EditableViewHolder(View itemView, PortKnockingListener listener) {
            super(itemView, listener);
            this.typeSpinner = itemView.findViewById(R.id.typeSpinner);
            this.portField = itemView.findViewById(R.id.portValue);
            this.removeButton = itemView.findViewById(R.id.removeRule);
            // Each holder gets its own ArrayAdapter over the shared static labels.
            this.typeAdapter = new ArrayAdapter<>(itemView.getContext(), R.layout.port_knocking_type_spinner_item, protocolLabels);
            this.typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.dragAnchor = itemView.findViewById(R.id.drag_anchor_view);
            this.typeSpinner.setAdapter(this.typeAdapter);
            this.typeSpinner.setOnItemSelectedListener(itemSelectedListener);
            this.removeButton.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (listener != null && position != -1) {
                    listener.onRemoveRule(getAdapterPosition());
                }
            });

            // Tapping the port field opens a dialog to edit the value; the adapter position is
            // taken at tap time and used when OK is pressed.
            this.portField.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final PortKnockingListener holderListener = listener;
                final MaterialEditText portField = (MaterialEditText) view;
                AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                AlertDialogs alertDialogs = new AlertDialogs(builder);
                LinearLayout layout = (LinearLayout) LayoutInflater.from(itemView.getContext())
                        .inflate(R.layout.port_knocking_edit_field, null);
                final MaterialEditText editText = (MaterialEditText) layout.findViewById(R.id.text1);
                editText.setText(portField.getText());
                alertDialogs.getBuilder()
                        .setTitle(portField.getContext().getString(R.string.set_value))
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            editText.setError(null);
                            String value = editText.getText().toString();
                            // The length check runs before Integer.valueOf, so a long digit string
                            // such as 99999999999 is rejected without being parsed. E.g. 70000
                            // passes the length and digit checks but fails the 65535 limit, while
                            // 8080 is shown in the field and reported; 0 also passes and is later
                            // bound as an empty field.
                            if (TextUtils.isEmpty(value)) {
                                editText.setError(editText.getContext().getString(R.string.required_field));
                            } else if (value.length() > 5 || !TextUtils.isDigitsOnly(value) || Integer.valueOf(value) > 65535) {
                                editText.setError(editText.getContext().getString(R.string.port_knocking_item_error_text));
                            } else {
                                portField.setText(editText.getText());
                                holderListener.onPortChanged(position, Integer.valueOf(editText.getText().toString()));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
                // Focus the dialog field and force the soft keyboard open so the value can be
                // typed straight away.
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
        }

        /**
         * Touch target that begins a drag, wired up by setupDragTouch.
         */
        View dragAnchor;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView, PortKnockingListener listener) {
            super(itemView);
            // The add-rule click is wired only when the inflated layout contains add_line_button;
            // otherwise the lookup returns null and nothing is attached.
            View anchor = itemView.findViewById(R.id.add_line_button);
            if (anchor != null) {
                anchor.setOnClickListener(view -> listener.onAddRule());
            }
            this.listener = listener;
        }

        /**
         * Shared slots; only EditableViewHolder fills the spinner, adapter, field and button, so
         * on header and add rows they stay null.
         */
        PortKnockingListener listener;
        AppCompatSpinner typeSpinner;
        ArrayAdapter<String> typeAdapter;
        MaterialEditText portField;
        View removeButton;
    }

    /**
     * Receives each user edit keyed by adapter position, which counts the header and add rows.
     */
    public interface PortKnockingListener {

        void onAddRule();

        void onRemoveRule(int index);

        void onTypeChanged(int index, Protocol newType);

        void onPortChanged(int index, int port);

    }

    /**
     * One list row: a header when customLabel is non-empty, an editable rule when rule is set,
     * otherwise the add row.
     */
    static class PortKnockingRow {

        public PortKnockingRow(String customLabel) {
            this.customLabel = customLabel;
        }

        public PortKnockingRow(ConfigurableForwardRule rule) {
            this.rule = rule;
        }

        public PortKnockingRow() {

        }

        ConfigurableForwardRule rule;
        String customLabel;
        /**
         * -1 means no stable id has been assigned yet; see getItemId.
         */
        int position = -1;

        public void setPosition(int position) {
            this.position = position;
        }

        int getRowType() {
            // The label takes precedence, so a row with both a label and a rule is still a header.
            if (!TextUtils.isEmpty(customLabel)) {
                return -1;
            }
            return rule == null ? 2 : 0;
        }

        public int getPosition() {
            return position;
        }
    }

}
