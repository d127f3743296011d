/*
 * Wraps a form view and shows or hides six of its sections: hostname, key, keyboard-interactive,
 * edit, identity list and checkbox. The constructor hides all six, so callers chain the setters,
 * which return this, to show only what the current step needs.
 */
package com.server.auditor.ssh.client.session2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.server.auditor.ssh.client.R;

public class IdentityFormLayout {
    private View identityListView;
    private View view;
    private LinearLayout hostnameLayout, keyLayout, checkboxLayout;
    private ViewGroup editLayout;
    private ScrollView keyboardInteractiveLayout;

    /**
     * Set to true when a touch starts on the identity list.
     */
    private boolean listTouchActive = false;

    public IdentityFormLayout(View view) {
        this.view = view;
        hostnameLayout = (LinearLayout) view.findViewById(R.id.hostname_layout);
        keyLayout = (LinearLayout) view.findViewById(R.id.key_layout);
        keyboardInteractiveLayout = (ScrollView) view.findViewById(R.id.keyboard_interactive_layout);
        editLayout = (ViewGroup) view.findViewById(R.id.edit_layout);
        identityListView = view.findViewById(R.id.identity_list_view);
        checkboxLayout = (LinearLayout) view.findViewById(R.id.checkbox_layout);

        hostnameLayout.setVisibility(View.GONE);
        keyLayout.setVisibility(View.GONE);
        keyboardInteractiveLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        identityListView.setVisibility(View.GONE);
        checkboxLayout.setVisibility(View.GONE);
    }


    public IdentityFormLayout setEditVisible(boolean isVisible) {
        editLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        return this;
    }

    public IdentityFormLayout setHostnameVisible(boolean isVisible) {
        hostnameLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        return this;
    }

    public IdentityFormLayout setIdentityListVisible(boolean isVisible) {
        identityListView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // A new listener replaces the old one on each call, whether the list is being shown or
        // hidden.
        identityListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    listTouchActive = true;
                    // On touch down, the parent is asked to stop intercepting the gesture, so a
                    // scrolling container around the list does not take the drag away from it.
                    view.getParent().requestDisallowInterceptTouchEvent(listTouchActive);
                }
                // Returning false lets the list go on to handle the touch itself.
                return false;
            }
        });
        return this;
    }

    public IdentityFormLayout setKeyLayoutVisible(boolean isVisible) {
        keyLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        return this;
    }

    public IdentityFormLayout setKeyboardInteractiveVisible(boolean isVisible) {
        keyboardInteractiveLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        return this;
    }

    public IdentityFormLayout setCheckboxVisible(boolean isVisible) {
        checkboxLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        return this;
    }

    public View getView() {
        return view;
    }
}
