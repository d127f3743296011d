/*
 * Shows a single-column popup grid of extra key labels near where the user touched, and reports
 * the tapped key's index to an optional listener. The constructor sizes the window from the
 * longest label and the key count, clamps the width to the screen, then builds the grid.
 * showAtTouch places the window later. A tapped cell dismisses the popup before the listener runs,
 * so the listener always runs with the popup already closed.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

public class AdditionalKeysPopup extends BaseKeyboardPopup {

    private OnKeySelectedListener listener;

    /**
     * The keys list must not be empty, because the first label seeds the longest-length search.
     * The context must be a TerminalActivity for the display lookup below.
     */
    public AdditionalKeysPopup(Context context, ArrayList<String> keys) {
        super(context);

        this.keys = keys;
        int maxLength = keys.get(0).length();
        for (String key : keys) {
            if (maxLength < key.length()) {
                maxLength = key.length();
            }
        }
        // Width allows 9dp per character of the longest label, and height allows 38dp per key plus
        // one extra row. At density 2, with three keys whose longest has 4 characters, width is
        // 72px and height is 2*38*4 = 304px.
        int width = (int) (9.0F * density * maxLength);
        int height = (int) (density * 38.0F * (keys.size() + 1));

        Display display = ((TerminalActivity) this.context).getWindow().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int screenWidth = point.x;

        // Only the width is clamped to the screen, so a long key list can still give a popup
        // taller than the display.
        if (width > screenWidth) {
            width = screenWidth;
        }

        initPopup(width, height, R.layout.popup_additional_grid_view);

        populateGrid();
    }

    /**
     * Uses one column with 3.4dp gaps and binds the keys list through KeyAdapter.
     */
    protected void populateGrid() {
        KeyAdapter adapter = new KeyAdapter(context, keys);
        gridView.setVerticalSpacing((int) (3.4f * density));
        gridView.setHorizontalSpacing((int) (3.4F * density));
        gridView.setNumColumns(1);
        gridView.setAdapter(adapter);
    }

    public void showAtTouch(View anchorView, MotionEvent event) {
        int[] coordinates = new int[2];
        anchorView.getLocationOnScreen(coordinates);

        // Shifts the popup 100dp left of the touch x. Both coordinates are converted from the anchor
        // view to the screen using the anchor location.
        position.x = (int) (coordinates[0] + event.getX() - 100 * density);
        position.y = (int) (coordinates[1] + event.getY());

        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, position.x, position.y);
    }

    /**
     * Feeds the grid one styled KeyTextView per label. The row position serves as the item id and
     * as the index sent to the listener.
     */
    private class KeyAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<String> keys;

        public KeyAdapter(Context context, List<String> keys) {
            this.context = context;
            this.keys = keys;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            return keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view when the grid offers one, so every styling step below reruns
            // on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.more_keyboard_textview, null);
            }

            KeyTextView keyView = (KeyTextView) convertView.findViewById(R.id.more_key);
            keyView.setText(AdditionalKeysPopup.this.keys.get(position));
            keyView.setWidth((int) (50.0f * density));
            keyView.setHeight((int) (38.0f * density));

            keyView.setSingleLine(false);
            keyView.setMaxLines(2);
            keyView.setMaxLines(2);
            keyView.setEllipsize(TextUtils.TruncateAt.END);

            // Any style other than the exact string Material Light falls back to the dark text
            // color and key background.
            if (terminalStyle.equals("Material Light")) {
                keyView.setTextColor(context.getResources().getColor(R.color.additional_keyboard_btn_text_color_light));
                keyView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            } else {
                keyView.setTextColor(context.getResources().getColor(R.color.additional_keyboard_btn_text_color_dark));
                keyView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }

            keyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Because the popup is dismissed first, the listener sees it already closed;
                    // with a null listener the tap still closes the popup.
                    dismissPopup();
                    if (listener!= null) {
                        listener.onKeySelected(position);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * May be set or replaced at any time, because the click handler reads the field only when the
     * tap happens.
     */
    public void setListener(OnKeySelectedListener listener) {
        this.listener = listener;
    }

    public interface OnKeySelectedListener {
        void onKeySelected(int keyPosition);
    }
}
