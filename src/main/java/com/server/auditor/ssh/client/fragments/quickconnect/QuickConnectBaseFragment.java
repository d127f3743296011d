/*
 * Lets the user type a quick connection string, parses it into a URI on every keystroke, and
 * starts a terminal session from it or from a picked suggestion. Each text change filters the
 * child suggestions fragment and re-parses the input into pendingUri, which enables the connect
 * button. The button or the Enter/Done key turns pendingUri into an ActiveConnection through
 * buildConnection and hands it to TerminalConnectionManager. Session state changes and
 * session-created bus events are forwarded to the ConnectionListener given to setListener. The
 * fragment registers on the event bus in onCreate, unregisters in onDestroy, and posts a
 * BooleanFlag of false when its view is built and true when the view is destroyed.
 */
package com.server.auditor.ssh.client.fragments.quickconnect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.ui.layout.BgLayoutFragment;
import com.server.auditor.ssh.client.ui.layout.LayoutUtils;
import com.server.auditor.ssh.client.hostsuggest.SuggestionsFragment;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItem;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.session.model.ConnectionRecord;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.SshUriBuilder;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarTinter;

import java.net.URI;

import org.greenrobot.eventbus.Subscribe;

public class QuickConnectBaseFragment extends BgLayoutFragment
        implements SidePanel {

    /**
     * normalizeInput rewrites only these words, and only when a space follows them, into scheme
     * form.
     */
    private static final String[] SCHEMES = new String[]{"ssh", "mosh", "telnet"};
    /**
     * Created once per fragment instance, so the same object is placed back into the container
     * each time the view is rebuilt.
     */
    private final SuggestionsFragment suggestionFragment = new SuggestionsFragment();
    private ConnectionListener connectionListener;
    /**
     * Set once, on the first text change, and never reset; after that filtering stays on even if
     * isSuggestionsEnabled returned false.
     */
    private boolean textEdited = false;
    /**
     * The last parse result; while it is null the connect button is disabled and neither the
     * button nor Enter starts a session.
     */
    private URI pendingUri;
    protected EditText inputEdit;

    private URI parseUri(String input) {
        String protocol = normalizeInput(input, "none");
        URI uri = toUri(protocol);

        // Telnet input may use command-line syntax instead of a URI.
        if (uri == null || TextUtils.isEmpty(uri.getHost()) ||
                uri.toString().contains(" ") || !SshUriBuilder.isValidUri(uri)) {
            if (protocol.startsWith("telnet"))
                uri = parseTelnetArgs(input);
        }
        // A URI without a host is reported as null, which keeps the connect button disabled.
        if (uri != null && !TextUtils.isEmpty(uri.getHost()))
            return uri;
        else
            return null;
    }

    // Accepts "telnet host [port]" and "telnet -l user host [port]".
    private URI parseTelnetArgs(String args) {
        // parts[0] is the telnet word and is not checked here. A non-numeric port throws inside
        // the try and yields null.
        try {
            String[] parts = args.split("\\s+");
            // "telnet box" gives host box on the default port 23.
            if (parts.length == 2)
                return SshUriBuilder.makeTelnetUri(parts[1], null, 23);

            if (parts.length == 3)
                return SshUriBuilder.makeTelnetUri(parts[1], null, Integer.parseInt(parts[2]));

            // "telnet -l root box" gives user root and host box; "telnet -l root box 2323" also
            // sets port 2323. Any other word count falls through to null.
            if (parts.length == 4 && (parts[1].trim()).equals("-l"))
                return SshUriBuilder.makeTelnetUri(parts[3], parts[2], 23);

            if (parts.length == 5 && (parts[1].trim()).equals("-l"))
                return SshUriBuilder.makeTelnetUri(parts[3], parts[2], Integer.parseInt(parts[4]));

        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Filtering starts as isSuggestionsEnabled says. A tap on a suggestion that carries a
     * connection starts it at once, and any other tap or a long press copies the title into the
     * input. Because setText fires afterTextChanged, the copied text is parsed into pendingUri
     * like typed text.
     */
    private void setupSuggestions() {
        suggestionFragment.setFilterEnabled(isSuggestionsEnabled());
        suggestionFragment.setSelectionListener(new SuggestionsFragment.SelectionListener() {
            @Override
            public void onSuggestionSelected(SuggestionItem item) {
                if (item.getConnection() == null)
                    applyText(item.getTitle());
                else
                    startSession(item.getConnection());
            }

            @Override
            public void onSuggestionLongSelected(SuggestionItem item) {
                applyText(item.getTitle());
            }

            private void applyText(CharSequence text) {
                inputEdit.setText(text);
                inputEdit.setSelection(inputEdit.getText().length());
                inputEdit.requestFocus();
            }
        });

        // replace instead of add, so a rebuilt view does not stack a second copy in the container.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.suggestion_container, suggestionFragment);
        fragmentTransaction.commit();
    }

    /**
     * Hook for subclasses: when true, onResume brings up the soft keyboard.
     */
    protected boolean shouldShowKeyboard() {
        return true;
    }

    /**
     * Hook for subclasses: when false, suggestion filtering stays off until the first edit.
     */
    protected boolean isSuggestionsEnabled() {
        return false;
    }

    /**
     * Returns the string resource id of the quick connect title, not a number of items.
     */
    @Override
    public int getCount() {
        return R.string.quick_connect_title;
    }

    @Override
    public boolean isItemSelected(int resourceId) {
        return false;
    }

    @Override
    public void clearSelection() {
        suggestionFragment.clearSelection();
    }

    @Override
    public void selectAll() {
        suggestionFragment.selectAll();
    }

    /**
     * The window token comes from the fragment view, so nothing is done while the view is gone or
     * the fragment is hidden.
     */
    private void hideKeyboard() {
        if (getView() == null || !isVisible())
            return;
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, so onSessionCreated can still arrive after
        // onDestroyView and before onDestroy.
        EventBusHolder.getEventBus().register(this);

        // The toolbar belongs to the activity; tinting is skipped when the activity has no view
        // with that id.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            int toolbarTintColor = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.toolbarElementColor);
            ToolbarTinter.tintToolbar(toolbar, toolbarTintColor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.quick_connect, container, false);

        // Order matters: setupConnectButton assigns inputEdit through setupInput, and onResume and
        // startSession use inputEdit later.
        setupSuggestions();
        setupConnectButton(layout);
        postConnectionVisibility(false);

        // The background wrapper, not the inflated layout, becomes the fragment view.
        return wrapContent(layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHolder.getEventBus().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posts true to undo the false posted when the view was created.
        postConnectionVisibility(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting defers the keyboard call until the input view has been attached.
        if (shouldShowKeyboard())
            inputEdit.post(() -> ((InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(2, InputMethodManager.HIDE_IMPLICIT_ONLY));
    }

    /**
     * Bus events may be delivered off the main thread, so the listener call is moved onto the UI
     * thread.
     */
    @Subscribe
    public void onSessionCreated(final ConnectionRecord record) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null)
                    connectionListener.onConnectionOpened(record.connection);
            }
        });
    }

    // Turns "host -p port" into "host:port" before parsing.
    private URI toUri(String url) {
        try {
            // Only the first " -p" with an optional space is replaced: "box -p 22" and "box -p22"
            // both become "box:22". Malformed text returns null instead of throwing.
            return URI.create(url.replaceFirst(" -p ?", ":").trim());
        } catch (Exception ignored) {
        }
        return null;
    }

    private String withTrailingSpace(String s) {
        return s + " ";
    }

    /**
     * The click does nothing while pendingUri is null.
     */
    private void setupConnectButton(View mainContainer) {
        LinearLayout linearLayout = mainContainer.findViewById(R.id.quickConnectLinearLayout);

        final Button connectButton = mainContainer.findViewById(R.id.buttonConnect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pendingUri != null) {
                    startSession(buildConnection(pendingUri));
                }
            }
        });

        // setupInput must run first because it assigns inputEdit.
        setupInput(linearLayout, connectButton);
        inputEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The colour follows only whether any text exists, not whether it parses.
                if (s.length() > 0) {
                    connectButton.setTextColor(getActivity().getResources().getColor(R.color.accent));
                } else {
                    connectButton.setTextColor(getActivity().getResources().getColor(R.color.black_alpha_38));
                }
            }
        });
    }

    /**
     * With the "without_bg" argument set, the content is stretched to full width and shown without
     * a fade; otherwise it gets responsive width and a fade-in.
     */
    @Override
    protected View wrapContent(View view) {
        View viewBKGDWrapper = View.inflate(getActivity(), R.layout.base_fragment_with_bg, null);
        ViewGroup contentContainer = viewBKGDWrapper.findViewById(R.id.content_frame);
        contentContainer.addView(view);

        if (getArguments() != null && getArguments().getBoolean("without_bg")) {
            ViewGroup.LayoutParams layoutParams = contentContainer.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentContainer.setLayoutParams(layoutParams);
            return viewBKGDWrapper;
        } else {
            LayoutUtils.applyResponsiveWidth(viewBKGDWrapper, contentContainer, R.dimen.layout_util_no_top_margin);
            LayoutUtils.fadeIn(viewBKGDWrapper);
        }
        return viewBKGDWrapper;

    }

    private int resolvePort(URI uri) {
        int port;
        if (uri.getScheme().equals("ssh") || uri.getScheme().equals("mosh"))
            port = 22;
        else
            port = 23;

        return (uri.getPort() > 0) ? uri.getPort() : port;
    }

    /**
     * Any bus subscriber to BooleanFlag receives the value.
     */
    protected void postConnectionVisibility(boolean isVisible) {
        EventBusHolder.getEventBus().post(new BooleanFlag(isVisible));
    }

    public void setListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    private void startSession(final Connection connection) {
        hideKeyboard();
        // Clearing fires afterTextChanged with empty text, which resets pendingUri to null and
        // disables the button.
        inputEdit.setText(null);
        // Each state change is forwarded together with the connection that was started.
        TerminalConnectionManager.startTerminalSession(getActivity(), connection, new com.server.auditor.ssh.client.session.ConnectionListener() {
            @Override
            public void onStateChanged(int state) {
                if (connectionListener != null)
                    connectionListener.onConnectionEvent(state, connection);
            }
        });
    }

    private EditText setupInput(LinearLayout linearLayout, final View connectButton) {
        inputEdit = linearLayout.findViewById(R.id.quick_connect_edit_text);

        inputEdit.requestFocus();

        // Offers the three scheme words to the input method as completions.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        CompletionInfo[] completions = {
                new CompletionInfo(1, 0, "ssh"),
                new CompletionInfo(2, 0, "telnet"),
                new CompletionInfo(3, 0, "mosh")
        };
        imm.displayCompletions(inputEdit, completions);

        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returning false after starting lets the default editor action run; returning
                // true in every other case marks the action as handled.
                if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_DONE) && pendingUri != null) {
                    startSession(buildConnection(pendingUri));
                    return false;
                }
                return true;
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first edit turns filtering on even when a subclass disabled suggestions.
                if (!textEdited) {
                    textEdited = true;
                    suggestionFragment.setFilterEnabled(true);
                }

                suggestionFragment.filterByQuery(s.toString());
                // Parsed on every change, so the button is enabled exactly when the current text
                // yields a URI with a host.
                pendingUri = parseUri(s.toString());

                if (connectButton != null)
                    connectButton.setEnabled(pendingUri != null);
            }
        });
        return inputEdit;
    }

    // Without a known scheme both an SSH and a Telnet config are attached.
    private ActiveConnection buildConnection(URI uri) {
        // User info becomes the identity's first argument; without it the identity stays null.
        int port = resolvePort(uri);

        ActiveConnection session = new ActiveConnection(uri.getHost());
        Identity identity = null;
        if (uri.getUserInfo() != null) {
            identity = new Identity(uri.getUserInfo(), null, null, false);
        }

        ConnectionRemoteProperties request = null;
        if (uri.getScheme().equals("ssh"))
            request = new SshProperties();
        else if (uri.getScheme().equals("mosh")) {
            request = new SshProperties();
            ((SshProperties) request).setUseMosh(true);
        } else if (uri.getScheme().equals("telnet"))
            request = new TelnetProperties();

        if (request != null) {
            request.setPort(port);
            request.setIdentity(identity);
            session.setConfig(ConnectionType.fromScheme(uri.getScheme()), request);
        } else {
            request = new SshProperties();
            ((SshProperties) request).setUseMosh(false);
            request.setPort(uri.getPort() > 0 ? port : 22);
            request.setIdentity(identity);
            session.setConfig(ConnectionType.ssh, request);

            request = new TelnetProperties();
            request.setPort(port);
            request.setIdentity(identity);
            session.setConfig(ConnectionType.telnet, request);

        }
        return session;
    }

    // "ssh host" becomes "ssh://host"; input without a known scheme gets the default one.
    private String normalizeInput(String input, String defProtocol) {
        for (String scheme : SCHEMES)
            if (input.startsWith(withTrailingSpace(scheme)))
                return input.replaceFirst("\\s+", "://");

        return String.format("%s://%s", defProtocol, input);
    }

    /**
     * onConnectionEvent receives each state change of a session started here; onConnectionOpened
     * receives the connection from a ConnectionRecord bus event.
     */
    public interface ConnectionListener {
        void onConnectionEvent(int state, Connection session);

        void onConnectionOpened(Connection session);
    }
}
