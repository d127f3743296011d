/*
 * Shows a check box for the backspace type of a host being edited and writes every change straight
 * into the backspaceType field of HostEditModel. Tapping anywhere on the row flips the box, and
 * the box's listener calls setBackspaceType. setHostEditModel must therefore run before any tap or
 * setBackspaceType call, because the model is used directly.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.host.editor.HostEditModel;

public class BackspaceTypeEditorLayout extends LinearLayout {
    private final Context context;
    private CheckBox backspaceCheckBox;
    private View backspaceView;
    private HostEditModel hostEditModel;

    public BackspaceTypeEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public BackspaceTypeEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public BackspaceTypeEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Flipping the box here reaches setBackspaceType through the box listener set in initViews.
     */
    private OnClickListener getLayoutClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                backspaceCheckBox.setChecked(!backspaceCheckBox.isChecked());
            }
        };
    }

    /**
     * A null value shows as unchecked but is stored as null, so an unset value is kept apart from
     * false. If setChecked changes the box, the listener calls this method again with a plain
     * boolean, but the outer assignment runs last. For example, null on a checked box stores false
     * first and then null.
     */
    public void setBackspaceType(Boolean newValue) {
        backspaceCheckBox.setChecked(newValue != null && newValue);
        hostEditModel.backspaceType = newValue;
    }

    public void setHostEditModel(HostEditModel hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    private void initViews() {
        backspaceView = LayoutInflater.from(context).inflate(R.layout.backspace_type_editor_item_layout, this);

        LinearLayout backspaceLayout = (LinearLayout) backspaceView.findViewById(R.id.backspace_type_layout);
        backspaceCheckBox = (CheckBox) backspaceView.findViewById(R.id.backspace_type_value);
        // Every toggle, whether from code or the user, goes through setBackspaceType, so the model
        // always follows the box.
        backspaceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setBackspaceType(isChecked);
            }
        });
        backspaceLayout.setOnClickListener(getLayoutClickListener());
    }
}
