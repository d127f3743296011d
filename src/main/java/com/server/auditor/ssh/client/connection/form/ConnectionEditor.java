/*
 * Holds the form state shared by the SSH and Telnet connection editors: a typed properties object,
 * the identity, font and charset sub-editors, and the port field with its validator. A subclass
 * finds and assigns the views in initViews, which the constructor calls before it builds the port
 * validator, so portEdit must be set by then. applyConfig pushes properties into the sub-editors.
 * isValid checks the identity format and the port text before the subclass reads properties back.
 */
package com.server.auditor.ssh.client.connection.form;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppState;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public abstract class ConnectionEditor<T extends ConnectionRemoteProperties> {

    /**
     * Null until a subclass creates or sets it; applyConfig dereferences it, so it must be
     * non-null there.
     */
    protected T properties;
    protected Context context;
    protected FragmentManager fragmentManager;
    protected GroupDBModel group;
    protected IdentityEditorLayout identityEditor;
    private FieldValidator portValidator;
    protected MaterialEditText portEdit;
    /**
     * Mirrors whether the form section is open; the subclasses treat a collapsed section as having
     * no properties.
     */
    protected boolean expanded;
    protected boolean hideShared = true;

    protected FontEditorLayout fontEditor;
    protected CharsetEditorLayout charsetEditor;

    public ConnectionEditor(Context context, FragmentManager fragmentManager, GroupDBModel group, View view) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.group = group;
        AppState.getInstance().refresh();
        // Runs before the subclass field initializers, so a subclass field assigned in initViews
        // must not also have an initializer, or the assignment is overwritten.
        initViews(view);
        createPortValidator();
    }

    protected abstract void initViews(View view);

    protected void applyConfig() {
        Integer fontSize = properties.getFontSize();
        // A stored font size of 0 counts as unset, so the font editor sees null rather than 0.
        if (fontSize != null && fontSize == 0)
            fontSize = null;
        properties.setFontSize(fontSize);
        fontEditor.setConfig(properties);
        charsetEditor.setConfig(properties);
        fontEditor.setFontSizeAndColor(properties.getColorScheme(), false, null);
        charsetEditor.setCharset(properties.getCharset(), false,  null);
        identityEditor.setIdentity(properties.getIdentity(), false, false);
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    protected void createPortValidator() {
        portValidator = new FieldValidator(portEdit);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isValid() {
        boolean valid = identityEditor.validateFormat()
                && validatePort();
        return valid;
    }

    protected String getPortText() {
        return portEdit.getText().toString();
    }

    protected void setPortText(String port) {
        portEdit.setText(port);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    private boolean validatePort() {
        // Empty text passes, since an empty port means "inherit or default". Non-digit text or a
        // number past int range fails validation; the port
        // field must only allow digits.
        return portValidator.validate(R.string.error_incorrect_port, s -> TextUtils.isEmpty(s) || isPortInRange(s));
    }

    private static boolean isPortInRange(String s) {
        try {
            // For example "22" passes and "70000" fails; "99999999999" exceeds int range, throws,
            // and returns false below.
            return Integer.valueOf(s) < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
