/*
 * Shows the proxy attached to an SSH config in one editor row. The user can attach a proxy through
 * a picker fragment or detach it, and a group's proxy shows as a grey hint when the host has none
 * of its own. Callers call setConfig and setHostContext before any click, because the picker and
 * the detach path use the config, fragment manager and group. Every path ends in setProxy: hint
 * mode only changes the hint text and the inherited title, while non-hint mode writes into the
 * config, notifies the listener, sets the text and flips the buttons. initViews sets up either the
 * pro wiring or a locked state that sends attach taps to onboarding.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.h.proxy.ProxyEditFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.animations.FlipAnimation;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;

public class ProxyEditorLayout extends ConstraintLayout {

    private ImageButton attachButton;
    private ImageButton detachButton;
    private RelativeLayout flipAnimationLayout;
    private ConstraintLayout rootLayout;
    private TextView fieldLabel;
    private AppCompatTextView proxyTextView;
    private FragmentManager fragmentManager;
    private ConstraintLayout sshProxyLayout;
    private GroupDBModel groupModel;
    private LinearLayout inheritedTitleLayout;
    private AppCompatTextView inheritedTitleView;
    private TextView premiumTitle;
    /**
     * Passed to ProxyEditFragment.newInstance when the picker opens; it stays true unless
     * setHideShared changes it.
     */
    private boolean hideShared = true;
    /**
     * The properties being edited. A non-hint setProxy and openProxyPicker dereference it, so it
     * must be set before either runs.
     */
    private SshProperties config;
    /**
     * Optional. It is notified only by a non-hint setProxy, with true when a proxy was stored and
     * false when it was cleared.
     */
    private ProxyEnabledListener enabledListener;
    private final Context context;

    public interface ProxyEnabledListener {
        void onProxyEnabledChanged(boolean enabled);
    }

    public ProxyEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void hideInheritedTitle() {
        inheritedTitleLayout.setVisibility(View.GONE);
    }

    /**
     * Because inflate gets this as its root, it attaches the layout to this view and returns this
     * view, so rootLayout is the widget itself.
     */
    private void initViews() {
        rootLayout = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.proxy_editor_item_layout, this);

        inheritedTitleLayout = rootLayout.findViewById(R.id.inherited_proxy_title_layout);
        inheritedTitleView = rootLayout.findViewById(R.id.inherited_proxy_title);
        sshProxyLayout = rootLayout.findViewById(R.id.ssh_proxy_layout);
        fieldLabel = rootLayout.findViewById(R.id.proxy_field_label);
        proxyTextView = rootLayout.findViewById(R.id.ssh_proxy_text_view);
        premiumTitle = rootLayout.findViewById(R.id.premium_title);
        flipAnimationLayout = rootLayout.findViewById(R.id.ssh_flip_animation_proxy_layout);
        attachButton = rootLayout.findViewById(R.id.ssh_attach_proxy_button);
        detachButton = rootLayout.findViewById(R.id.ssh_detach_proxy_button);

        // Both checks must pass. Otherwise only attachButton gets a listener, so tapping the row
        // or the detach button does nothing.
        if (TermiusStorage.getInstance().isProAccountActive() && TermiusStorage.getInstance().isProMode()) {
            premiumTitle.setVisibility(GONE);
            TypedArray a = fieldLabel.getContext()
                    .obtainStyledAttributes( new int[] { R.attr.clickableLayoutDescriptionColor });
            // The fallback 0 is used when the theme does not define the attribute.
            fieldLabel.setHintTextColor(a.getInt(0, 0));

            // Theme id 0 selects the blue button background, and any other id selects green.
            if (TermiusStorage.getInstance().getThemeId() == 0) {
                attachButton.setBackgroundResource(R.drawable.circle_btn_blue);
            } else {
                attachButton.setBackgroundResource(R.drawable.circle_btn_green);
            }
            ProxyButtonClickListener clickListener = new ProxyButtonClickListener();
            sshProxyLayout.setOnClickListener(clickListener);
            attachButton.setOnClickListener(clickListener);
            detachButton.setOnClickListener(clickListener);
        } else {
            premiumTitle.setVisibility(VISIBLE);
            attachButton.setBackgroundResource(R.drawable.circle_btn_inactive);

            TypedArray a = fieldLabel.getContext()
                    .obtainStyledAttributes( new int[] { R.attr.clickableLayoutDescriptionColor });
            fieldLabel.setHintTextColor(a.getInt(0, 0));

            // 103 is the onboarding request code for the proxy feature
            attachButton.setOnClickListener(view -> {
                OnboardingActivity.start((Activity) view.getContext(), 103);
            });
        }
    }

    /**
     * Callers must check that groupModel is non-null. The method collects the group's merged SSH
     * properties by database id and offers their proxy as an inherited hint.
     */
    private void mergeGroupProxy() {
        SshProperties groupPropertiesConfiguration = SshHostConfigMerger.collectSshProperties(groupModel.getIdInDatabase());
        Proxy groupProxy = groupPropertiesConfiguration.getProxy();
        setMergeProxy(groupProxy);
    }

    public void setConfig(SshProperties config) {
        this.config = config;
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    /**
     * The group proxy only shows when the host has no proxy of its own. It is drawn in hint mode
     * without animation and titled with the group title, or with an empty string when there is no
     * group. A null proxy here takes setProxy's else branch: the hint is cleared and the title
     * hidden, but the config is left untouched.
     */
    public void setMergeProxy(Proxy proxy) {
        if (config == null || config.getProxy() == null) {
            String mergeTitle = groupModel != null ? groupModel.getTitle() : "";
            setProxy(proxy, true, false, mergeTitle);
        }
    }

    public void setOnProxyEnabledListener(ProxyEnabledListener listener) {
        enabledListener = listener;
    }

    /**
     * The label is the host, plus ":" and the port when the port is above 0. For example, host
     * "jump" with port 2222 shows "jump:2222", and with port 0 it shows "jump". The hint branch
     * runs only for a non-null proxy in hint mode.
     */
    public void setProxy(Proxy proxyModel, boolean hint, boolean animate, String inheritTitle) {
        if (hint && proxyModel != null) {
            String proxyHost = proxyModel.getHost();
            String hostFormatted = proxyModel.getPort() > 0 ?
                    proxyHost.concat(":").concat(String.valueOf(proxyModel.getPort())) : proxyHost;
            proxyTextView.setHint(hostFormatted);
            showInheritedTitle(inheritTitle);
        } else {
            proxyTextView.setHint("");
            hideInheritedTitle();
            // Only a real selection or a clear is stored in config and reported. Rendering a hint
            // never changes the config.
            if (!hint) {
                config.setProxy(proxyModel);
                if (enabledListener != null)
                    enabledListener.onProxyEnabledChanged(proxyModel != null);
            }
            if (proxyModel != null) {
                String proxyHost = proxyModel.getHost();
                String hostFormatted = proxyModel.getPort() > 0 ?
                        proxyHost.concat(":").concat(String.valueOf(proxyModel.getPort())) : proxyHost;
                proxyTextView.setText(hostFormatted);
                // The Proxy model is kept as the view tag next to its text.
                proxyTextView.setTag(proxyModel);
            } else {
                proxyTextView.setText("");
            }
            // A null proxy without animation leaves the buttons as they are.
            updateProxyButtons(proxyModel, animate);
        }
    }

    public void setVisibilityProxyLayout(int visibility) {
        rootLayout.setVisibility(visibility);
    }

    /**
     * Needed before any click. openProxyPicker uses fragmentManager, and a null groupModel turns
     * off the group merge after a detach.
     */
    public void setHostContext(FragmentManager fragmentManager, GroupDBModel groupModel) {
        this.fragmentManager = fragmentManager;
        this.groupModel = groupModel;
    }

    private class ProxyButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Tapping the row or the attach button opens the picker, and the detach button clears
            // the proxy.
            switch (v.getId()) {
                case R.id.ssh_attach_proxy_button:
                    openProxyPicker();
                    break;
                case R.id.ssh_proxy_layout:
                    openProxyPicker();
                    break;
                case R.id.ssh_detach_proxy_button:
                    // The proxy is cleared first, so config holds no proxy when setMergeProxy
                    // checks it. This lets the group's proxy reappear as a hint.
                    ProxyEditorLayout.this.setProxy(null, false, true, "");
                    if (groupModel != null) {
                        mergeGroupProxy();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the picker with the current proxy and hideShared, replacing content_frame. Adding the
     * transaction to the back stack lets Back return to this editor.
     */
    protected void openProxyPicker() {
        ProxyEditFragment proxyEditFragment = ProxyEditFragment.newInstance(config.getProxy(), hideShared);
        proxyEditFragment.setListener(selectedProxy -> {
            // A null selection is ignored, so the picker cannot clear the proxy. Only the detach
            // button can.
            if (selectedProxy != null)
                ProxyEditorLayout.this.setProxy(selectedProxy, false, true, "");
        });
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, proxyEditFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * True only when a config is set and holds its own proxy. An inherited proxy shown as a hint
     * does not count.
     */
    public boolean hasProxyConfigured() {
        return config != null && config.getProxy() != null;
    }

    /**
     * With animation, FlipAnimation turns from the attach button to the detach button, and it is
     * reversed when the proxy is null. Without animation, only a non-null proxy switches the
     * buttons to the detach state.
     */
    private void updateProxyButtons(Proxy proxy, boolean animate) {
        if (animate) {
            FlipAnimation flipAnimation = new FlipAnimation(attachButton, detachButton);
            if (proxy == null) {
                flipAnimation.reverse();
            }
            flipAnimationLayout.startAnimation(flipAnimation);
        } else if (proxy != null) {
            attachButton.setVisibility(View.GONE);
            detachButton.setVisibility(View.VISIBLE);
        }
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void showInheritedTitle(String title) {
        inheritedTitleView.setText(title);
        inheritedTitleLayout.setVisibility(View.VISIBLE);
    }
}
