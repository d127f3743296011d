/*
 * Shows a row describing the chain of hosts a connection goes through and opens an editing
 * fragment for it. Callers supply the host name, the edited host, the current ChainingHost and a
 * FragmentManager. A click on the row or its button replaces content_frame with
 * ChainingHostsEditFragment and adds the transaction to the back stack. The fragment's save
 * listener writes the result back into the chainingHost field. Without pro mode and an active pro
 * account, the button gets an inactive background and starts the onboarding screen instead, and
 * the row gets no click handler.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.ui.chaining.ChainingHostsEditFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

public class ChainingHostsEditorLayout extends ConstraintLayout {
    private Context context;
    private ConstraintLayout contentView;
    private TextView headerView;
    private TextView premiumTitle;
    private ImageButton chainingButton;
    private String hostName;
    private FragmentManager fragmentManager;
    private ChainingHost chainingHost;
    private Host editedHost;

    public ChainingHostsEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        contentView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.chaining_hosts_editor_item_layout, this);
        headerView = (TextView) contentView.findViewById(R.id.ssh_chaining_hosts_text_view);
        premiumTitle = (TextView) contentView.findViewById(R.id.premium_title);
        chainingButton = (ImageButton) contentView.findViewById(R.id.ssh_chaining_hosts_button);

        if (TermiusStorage.getInstance().isProMode() && TermiusStorage.getInstance().isProAccountActive()) {
            premiumTitle.setVisibility(GONE);

            TypedArray attributes = headerView.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
            headerView.setHintTextColor(attributes.getInt(0, 0));

            // Theme id 0 gets the blue button and every other id gets the green one. setEnabled
            // repeats the same choice.
            if (TermiusStorage.getInstance().getThemeId() == 0) {
                chainingButton.setBackgroundResource(R.drawable.circle_btn_blue);
            } else {
                chainingButton.setBackgroundResource(R.drawable.circle_btn_green);
            }

            contentView.setOnClickListener(v -> openChainingDialog());
            chainingButton.setOnClickListener(v -> openChainingDialog());
        } else {
            premiumTitle.setVisibility(VISIBLE);

            TypedArray attributes = headerView.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
            headerView.setHintTextColor(attributes.getInt(0, 0));

            chainingButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            // Casts the view's context to Activity, so this view must be inflated with an Activity
            // context.
            chainingButton.setOnClickListener(v -> OnboardingActivity.start((Activity) v.getContext(), 102));
        }
    }

    public void setChainingHost(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
        updateHeader(chainingHost);
    }

    public void setEditedHost(Host editedHost) {
        this.editedHost = editedHost;
    }

    /**
     * Rewires the clicks from the flag alone, without checking the pro state. Enabling after a
     * non-pro init therefore replaces the onboarding handler with the dialog opener.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            TypedArray attributes = headerView.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
            headerView.setHintTextColor(attributes.getInt(0, 0));

            if (TermiusStorage.getInstance().getThemeId() == 0) {
                chainingButton.setBackgroundResource(R.drawable.circle_btn_blue);
            } else {
                chainingButton.setBackgroundResource(R.drawable.circle_btn_green);
            }

            contentView.setOnClickListener(v -> openChainingDialog());
            chainingButton.setOnClickListener(v -> openChainingDialog());
        } else {
            TypedArray attributes = headerView.getContext().obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
            headerView.setHintTextColor(attributes.getInt(0, 0));

            chainingButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            // Disabling clears both listeners, so neither the row nor the button reacts.
            contentView.setOnClickListener(null);
            chainingButton.setOnClickListener(null);
        }
    }

    /**
     * openChainingDialog does nothing until this name is non-empty.
     */
    public void setHost(String namePrefix) {
        this.hostName = namePrefix;
    }

    /**
     * Returns early for a null or empty host name. It creates an empty ChainingHost when none was
     * set, so the fragment always receives an object. It needs setFragmentManager to have been
     * called.
     */
    private void openChainingDialog() {
        if (TextUtils.isEmpty(hostName)) {
            return;
        }
        if (chainingHost == null) {
            chainingHost = new ChainingHost();
        }
        ChainingHostsEditFragment chainingHostsEditFragment = ChainingHostsEditFragment.newInstance(hostName, chainingHost, editedHost);
        // Only the field is updated. The header text changes only through setChainingHost, so it
        // shows the earlier chain until a caller sets it again.
        chainingHostsEditFragment.setSaveListener(host -> chainingHost = host);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, chainingHostsEditFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The tag keeps the ChainingHost on the header view. For null, only the text is cleared.
     */
    private void updateHeader(ChainingHost chainingHost) {
        if (chainingHost != null) {
            headerView.setText(chainingHost.getHeader());
            headerView.setTag(chainingHost);
        } else {
            headerView.setText("");
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
