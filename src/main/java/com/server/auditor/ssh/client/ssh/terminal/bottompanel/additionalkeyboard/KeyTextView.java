package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A key of the additional keyboard. Its state shows on its background: a modifier key that is
 * armed for the next key is activated, one that stays on until tapped again is selected too.
 */
public class KeyTextView extends AppCompatTextView {

    public enum KeyState {
        /** Up, and not armed. */
        Initial,
        /** Armed for the next key only. */
        Pressed,
        /** Held on until tapped again. */
        Locked
    }

    /**
     * A new key is not flagged activated or selected. Only setState brings the view's flags into
     * line with the state.
     */
    private KeyState state = KeyState.Initial;

    public KeyTextView(Context context) {
        super(context);
    }

    public KeyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KeyState getState() {
        return state;
    }

    public void setState(KeyState state) {
        this.state = state;
        // Initial clears both flags, Pressed sets activated only, and Locked sets both. The
        // background selector reads these flags.
        setActivated(state != KeyState.Initial);
        setSelected(state == KeyState.Locked);
    }
}
