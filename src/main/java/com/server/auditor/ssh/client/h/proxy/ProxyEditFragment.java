/*
 * Creates or edits a proxy (type, host, port, identity) and hands the result to an
 * OnProxyReadyListener on save. newInstance packs the proxy and a hide-shared flag into arguments,
 * and onCreate reads them back. onCreateView builds the type spinner, fields and identity editor,
 * fills them from the proxy or from defaultIdentity, then creates the validators. isNameEmpty runs
 * the checks silently, with the text watchers rebuilding the menu on each change, while saveGroup
 * runs the same checks with messages, pops the back stack and passes a newly built Proxy to the
 * listener. Spinner position 0 means http, 1 socks and 2 socks4.
 */
package com.server.auditor.ssh.client.h.proxy;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.host.editor.BaseEditorFragment;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.SshUriBuilder;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.util.Arrays;
import java.util.List;

public class ProxyEditFragment extends BaseEditorFragment implements CountProvider {
    private Proxy proxy;
    private MaterialEditText hostEdit;
    private MaterialEditText portEdit;
    private IdentityEditorLayout identityLayout;
    private FieldValidator hostValidator;
    private FieldValidator portValidator;
    private Spinner typeSpinner;
    /**
     * Stays true when the argument is absent.
     */
    private boolean hideShared = true;

    /**
     * saveGroup calls it without a null check, so it must be set before saving.
     */
    private OnProxyReadyListener listener;

    // Validates the fields and shows an error message on the first failing one.
    private boolean validateWithMessages() {
        // Host emptiness is checked first, then host format, then port; the port is only checked
        // once the host passes.
        return hostValidator.validate(R.string.required_field, new FieldPredicate<String>() {
            @Override
            public boolean test(String item) {
                return !TextUtils.isEmpty(item);
            }
        })
                && hostValidator.validate(R.string.error_incorrect_format, new FieldPredicate<String>() {
            @Override
            public boolean test(String item) {
                return SshUriBuilder.isValidRootHost(item);
            }
        })
                && portValidator.validate(R.string.error_incorrect_port, new FieldPredicate<String>() {
            @Override
            public boolean test(String item) {
                // An empty port passes because buildProxy fills in a default. Text that is not a
                // number within int range fails the check.
                return isPortInRange(item);
            }
        });
    }

    /**
     * Same three predicates as validateWithMessages, but check shows no error text.
     */
    private boolean isInputValid() {
        return hostValidator.check(new FieldPredicate<String>() {
            @Override
            public boolean test(String item) {
                return !TextUtils.isEmpty(item);
            }
        }) && hostValidator.check(new FieldPredicate<String>() {
            @Override
            public boolean test(String item) {
                return SshUriBuilder.isValidRootHost(item);
            }
        }) && portValidator.check(new FieldPredicate<String>() {
            @Override
            public boolean test(String item) {
                return isPortInRange(item);
            }
        });
    }

    /**
     * Examples: "" and "3128" pass, "65536" fails, and "abc" throws NumberFormatException and
     * fails.
     */
    private static boolean isPortInRange(String item) {
        try {
            return TextUtils.isEmpty(item) || Integer.valueOf(item) < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void populateFields() {
        if (proxy != null) {
            // http has no branch because it is the spinner's first position, which the spinner
            // starts on.
            if (proxy.getType() == ProxyType.socks) {
                typeSpinner.setSelection(1);
            } else if (proxy.getType() == ProxyType.socks4) {
                typeSpinner.setSelection(2);
            }
            hostEdit.setText(proxy.getHost());
            portEdit.setText(String.valueOf(proxy.getPort()));

            if (proxy.getIdentity() != null) {
                identityLayout.setIdentity(proxy.getIdentity(), false, false);
            }
        } else {
            // For a new proxy this is null at first, or the identity picked earlier if the view
            // was rebuilt.
            identityLayout.setIdentity(defaultIdentity, false, false);
        }
    }

    /**
     * Holds the identity chosen while no proxy exists, written by the identity change listener.
     */
    private Identity defaultIdentity;

    private Proxy buildProxy() {
        ProxyType type = ProxyType.socks;
        // Any position other than 0 and 2 means socks.
        if (typeSpinner.getSelectedItemPosition() == 0) {
            type = ProxyType.http;
        } else if (typeSpinner.getSelectedItemPosition() == 2) {
            type = ProxyType.socks4;
        }

        String host = hostEdit.getText().toString();

        // An empty port falls back to the default port of the chosen proxy type.
        int port;
        if (!TextUtils.isEmpty(portEdit.getText().toString())) {
            // saveGroup builds only after validation, so the text here is an integer below 65536.
            port = Integer.parseInt(portEdit.getText().toString());
        } else {
            // An empty port with http gives 3128; with socks or socks4 it gives 1080.
            port = type == ProxyType.http ? 3128 : 1080;
        }

        Identity identity = identityLayout.getIdentity();
        return new Proxy(type, host, port, identity);
    }

    private void createValidators() {
        // Must run after hostEdit and portEdit are found; onCreateView calls it last, after
        // populateFields.
        hostValidator = new FieldValidator(hostEdit);
        portValidator = new FieldValidator(portEdit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance stores a null proxy under the key too, which reads back as null and marks a
        // new proxy.
        if (getArguments() != null && getArguments().containsKey("proxy_key")) {
            proxy = getArguments().getParcelable("proxy_key");
        }
        if (getArguments() != null && getArguments().containsKey("hide_shared")) {
            hideShared = getArguments().getBoolean("hide_shared");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.proxy_edit_fragment, container, false);
        setupTypeSpinner(view);
        hostEdit = (MaterialEditText) view.findViewById(R.id.editForHostOfProxy);
        portEdit = (MaterialEditText) view.findViewById(R.id.editForPortOfProxy);
        identityLayout = (IdentityEditorLayout) view.findViewById(R.id.identity_editor_layout);
        identityLayout.setHideShared(hideShared);
        identityLayout.setFragmentHost(getFragmentManager(), null);
        identityLayout.setIdentityChangedListener(new IdentityEditorLayout.IdentityChangedListener() {
            @Override
            public void onIdentityChanged(Identity identity) {
                // An existing proxy is changed in place at once, before any save; a new one keeps
                // the identity in defaultIdentity.
                if (proxy != null) {
                    proxy.setIdentity(identity);
                } else {
                    defaultIdentity = identity;
                }
            }
        });

        populateFields();
        createValidators();
        return setColoredBackground(view);
    }

    @Override
    public boolean isNameEmpty() {
        // True whenever host or port input fails the checks, not only when a name is missing.
        return !isInputValid();
    }

    @Override
    public void addTextWatcher() {
        SimpleTextWatcher inputDataTextWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The options menu is rebuilt on every host or port change.
                getActivity().invalidateOptionsMenu();
            }
        };

        hostEdit.addTextChangedListener(inputDataTextWatcher);
        portEdit.addTextChangedListener(inputDataTextWatcher);
    }

    @Override
    protected void saveGroup() {
        if (!validateWithMessages()) return;

        // The back stack is popped before the listener gets the proxy.
        getFragmentManager().popBackStack();

        listener.onProxyReady(buildProxy());
    }

    private void setupTypeSpinner(final View view) {
        List<String> spinnerList = Arrays.asList(getResources().getStringArray(R.array.proxy_type));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.headerspiner, spinnerList);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_list_item);
        typeSpinner = (Spinner) view.findViewById(R.id.choose_proxy_type);
        typeSpinner.setAdapter(spinnerAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The hint follows the same split as buildProxy: the http port for position 0, the
                // socks port otherwise.
                if (position == 0) {
                    portEdit.setHint(getString(R.string.proxy_http_default_port));
                } else {
                    portEdit.setHint(getString(R.string.proxy_socks_default_port));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    public interface OnProxyReadyListener {
        void onProxyReady(Proxy proxy);
    }

    public static ProxyEditFragment newInstance(Proxy proxy, boolean hideShared) {
        final Bundle args = new Bundle();
        args.putParcelable("proxy_key", proxy);
        args.putBoolean("hide_shared", hideShared);

        final ProxyEditFragment fragment = new ProxyEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnProxyReadyListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Returns the title string resource id: an edit title when a proxy was passed in, a
        // new-proxy title otherwise.
        if (proxy != null) {
            return R.string.proxy_edit;
        } else {
            return R.string.proxy_new;
        }
    }
}
