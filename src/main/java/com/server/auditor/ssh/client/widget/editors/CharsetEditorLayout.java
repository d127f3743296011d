/*
 * Shows the charset of a host or group config as a button label and lets the user pick another one
 * through CharsetSelectorFragment. setConfig and setFragmentAndGroup must run before setCharset or
 * a click, because both paths use the config and the fragment manager. setCharset puts the charset
 * on the button, showing UTF-8 for empty values, and shows a folder label when an inherited value
 * differs from the config's own. It stores the value into the config only when it is not
 * inherited. The selector's callback re-enters setCharset as a user choice.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fonts.ListSelectorFragment;
import com.server.auditor.ssh.client.fonts.CharsetSelectorFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class CharsetEditorLayout extends ConstraintLayout {
    private final Context context;

    private Button settingsButton;
    private LinearLayout inheritedLayout;
    private AppCompatTextView inheritedCharsetTitle;
    private FragmentManager fragmentManager;
    private View dividerView;
    private ConnectionProperties connectionProperties;
    private ConstraintLayout rootView;
    private GroupDBModel groupModel;


    public CharsetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * One instance serves both the whole row and the button, so either one opens the selector.
     */
    private class SettingsClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            openCharsetDialog();
        }
    }

    private void showInheritedCharset(String folderTitle) {
        inheritedCharsetTitle.setText(folderTitle);
        inheritedLayout.setVisibility(VISIBLE);
    }

    private void initViews() {
        rootView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.charset_editor_item_layout, this);
        AppCompatTextView title = (AppCompatTextView) rootView.findViewById(R.id.charset_field_label);
        inheritedLayout = (LinearLayout) rootView.findViewById(R.id.inherited_title_charset_layout);
        inheritedCharsetTitle = (AppCompatTextView) rootView.findViewById(R.id.inherited_charset_title);
        settingsButton = (Button) rootView.findViewById(R.id.charset_settings_button);
        dividerView = (View) rootView.findViewById(R.id.divider_layout);

        SettingsClickListener clickListener = new SettingsClickListener();

        rootView.setOnClickListener(clickListener);
        settingsButton.setOnClickListener(clickListener);
    }

    public void setFragmentAndGroup(FragmentManager fragmentHost, GroupDBModel groupDBModel) {
        fragmentManager = fragmentHost;
        groupModel = groupDBModel;
    }

    /**
     * Asks the config for the charset merged for the group's database id. With no group, or an
     * empty result, it returns UTF-8. For example, a null groupModel gives "UTF-8".
     */
    protected String getCurrentDefaultCharset() {
        String defaultCharset = null;
        if (groupModel != null) {
            defaultCharset = connectionProperties.getMergedCharset(groupModel.getIdInDatabase());
        }
        if (TextUtils.isEmpty(defaultCharset)) {
            return "UTF-8";
        }
        return defaultCharset;
    }

    public void setCharset(String charset, boolean isInherited, String folderTitle) {
        //if we don't be inherited, hide charLayout!
        if (!isInherited || folderTitle == null) {
            hideInheritedLayout();
        } else {
            // A null inherited charset leaves the folder label as it was.
            if (charset != null) {
                // Example: an inherited "" with own charset null or "" hides the label. An
                // inherited "ISO-8859-1" with own "UTF-8" shows folderTitle. Equal values hide it.
                if (TextUtils.isEmpty(charset) && TextUtils.isEmpty(connectionProperties.getCharset())) {
                    hideInheritedLayout();
                } else if (!TextUtils.equals(charset, connectionProperties.getCharset())) {
                    showInheritedCharset(folderTitle);
                } else {
                    hideInheritedLayout();
                }
            }
        }
        // Both branches set the text, and the block below sets it again from the argument, so the
        // label finally depends only on charset.
        if (!TextUtils.isEmpty(connectionProperties.getCharset())) {
            settingsButton.setText(connectionProperties.getCharset());
            TypedArray attributes = settingsButton.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
            settingsButton.setTextColor(attributes.getInt(0, 0));
        } else {
            settingsButton.setText("UTF-8");
            TypedArray attributes = settingsButton.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
            settingsButton.setTextColor(attributes.getInt(0, 0));
        }
        // Final label: the argument itself, or UTF-8 when it is null or empty.
        if (TextUtils.isEmpty(charset)) {
            settingsButton.setText("UTF-8");
            TypedArray attributes = settingsButton.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
            settingsButton.setTextColor(attributes.getInt(0, 0));
        } else {
            settingsButton.setText(charset);
            if (isInherited) {
                TypedArray attributes = settingsButton.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
                settingsButton.setTextColor(attributes.getInt(0, 0));
            } else {
                TypedArray attributes = settingsButton.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
                settingsButton.setTextColor(attributes.getInt(0, 0));
            }
        }
        //change config on fromUser flag only!
        if (!isInherited) {
            // A user pick of null or "" is stored as given, while the label still reads UTF-8.
            connectionProperties.setCharset(charset);
        }
    }

    /**
     * The type parameter lets any ConnectionProperties subtype be bound. Only the base type's
     * charset methods are used.
     */
    public <T extends ConnectionProperties> void setConfig(T config) {
        connectionProperties = config;
    }

    public void setUnderlineVisibible(boolean isVisible) {
        if (isVisible) {
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }
    }

    private void hideInheritedLayout() {
        inheritedLayout.setVisibility(GONE);
    }

    /**
     * Opens with the config's current charset and the merged default. The pick returns through
     * setCharset with isInherited false, so it is written into the config and the folder label is
     * hidden.
     */
    protected void openCharsetDialog() {
        CharsetSelectorFragment selectorFragment = new CharsetSelectorFragment();
        selectorFragment.initCharsets(connectionProperties.getCharset(), new ListSelectorFragment.SelectionListener<String>() {
            @Override
            public void onItemSelected(String item) {
                setCharset(item, false, null);
            }
        });
        selectorFragment.setDefaultCharset(getCurrentDefaultCharset());
        selectorFragment.showInManager(fragmentManager);
    }
}
