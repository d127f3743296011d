/*
 * Edits a host's address in a Material text field and, when local discovery is enabled, lets the
 * user pick a host from a BonjourFragment list instead. Each text change tells the
 * ChainStateListener whether a non-blank hostname is present. A picked host is handed on as a
 * Connection to the UriParsedListener rather than written into the field.
 * setOnChainStateChangedListener must be called before the first edit, and setFragmentManager
 * before the search button is tapped.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fonts.BonjourFragment;
import com.server.auditor.ssh.client.fonts.ListSelectorFragment;
import com.server.auditor.ssh.client.suggestion.item.HostItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public class HostnameEditorLayout extends LinearLayout {

    private MaterialEditText hostEditText;
    private View rootView;
    private View searchHostsButton;
    private FragmentManager fragmentManager;
    private FieldValidator hostnameValidator;

    public interface ChainStateListener {
        void onChainStateChanged(boolean hasHostname, String hostname);
    }

    public interface UriParsedListener {
        void onUriParsed(Connection connection);
    }

    public HostnameEditorLayout(Context context) {
        super(context);
        initViews();
    }

    public HostnameEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HostnameEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.hostname_editor_item_layout, this);
        hostEditText = (MaterialEditText) rootView.findViewById(R.id.host_edit_text);
        searchHostsButton = rootView.findViewById(R.id.search_local_hosts_image_button);
        searchHostsButton.setOnClickListener(this::openHostSearch);

        // With discovery off, the button is removed from the layout, so openHostSearch cannot be
        // reached.
        if (!TermiusStorage.getInstance().isLocalDiscoveryEnabled()) {
            searchHostsButton.setVisibility(GONE);
        }

        hostnameValidator = new FieldValidator(hostEditText);
        // Reports emptiness on the trimmed text but passes the untrimmed text. So "  a " is sent
        // as is, while "   " reports false with an empty string.
        hostEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                boolean hasText = hasText();

                chainStateListener.onChainStateChanged(hasText, hasText ? String.valueOf(charSequence) : "");
            }
        });
    }

    private ChainStateListener chainStateListener;

    public void setOnChainStateChangedListener(ChainStateListener listener) {
        this.chainStateListener = listener;
    }

    /**
     * Whitespace-only text counts as empty here, in the chain callback and in validate.
     */
    private boolean hasText() {
        return !TextUtils.isEmpty(hostEditText.getText().toString().trim());
    }

    private UriParsedListener uriParsedListener = null;

    public void setOnUriParsed(UriParsedListener uriParsed) {
        uriParsedListener = uriParsed;
    }

    /**
     * Trims the text and returns an empty string if the field holds no Editable.
     */
    public String getHostname() {
        if (hostEditText == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }

        return hostEditText.getText() != null ? hostEditText.getText().toString().trim() : "";
    }

    public void setFragmentManager(FragmentManager fragmentHost) {
        fragmentManager = fragmentHost;
    }

    public void setHostname(String hostname) {
        if (hostEditText == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }

        hostEditText.setText(hostname);
    }

    private void openHostSearch(View view) {
        ListSelectorFragment selectorFragment = new BonjourFragment();
        // The cast fixes the item type to HostItem so picked entries arrive in onHostSelected.
        selectorFragment.setSelectionListener((ListSelectorFragment.SelectionListener<HostItem>) this::onHostSelected);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, selectorFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Only forwards the host's Connection, and nothing happens when no listener is set; filling
     * the field is left to that listener.
     */
    private void onHostSelected(HostItem hostItem) {
        Connection connection = hostItem.getConnection();

        if (uriParsedListener != null) {
            uriParsedListener.onUriParsed(connection);
        }
    }

    public void addHostnameTextWatcher(TextWatcher textWatcher) {
        hostEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Shows the required_field error through FieldValidator when the field is blank. The lambda
     * ignores its argument and checks the field directly.
     */
    public boolean validate() {
        return hostnameValidator.validate(R.string.required_field, text -> hasText());
    }

}
