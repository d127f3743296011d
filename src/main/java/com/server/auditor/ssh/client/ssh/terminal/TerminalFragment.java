/*
 * Hosts a single terminal session in a pager page. newInstance stores the session id in the
 * fragment's arguments, and every later lookup goes from that id to the activity-scoped
 * TerminalSessionViewModel. onViewCreated binds the TerminalView to the model's session, registers
 * this fragment as the view's listener, and builds the clipboard and selection-menu controllers;
 * onDestroyView detaches the view and disposes the menu controller. Menu actions are handed to the
 * clipboard controller, and onActionComplete resets the menu and clears the selection. With Pro
 * mode and autocomplete on, a CompletionController is attached to the session and reports through
 * a CompletionCallback to the hosting TerminalActivity.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.completion.DefaultDictionary;
import com.server.auditor.ssh.client.ssh.terminal.menu.MenuCallback;
import com.server.auditor.ssh.client.ssh.terminal.menu.SelectionMenuController;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.terminal.view.TerminalViewListener;

import java.util.ArrayList;

import app.completion.CompletionController;
import app.terminal.KeyCode;
import app.terminal.session.TerminalSession;
import terminal.core.lib.selection.SelectionManager;

/**
 * One terminal tab: a TerminalView on the terminal session with the id the fragment was made for.
 * The session and its connection are kept in the activity's TerminalSessionViewModel under that
 * id, where the activity puts them before the tab is shown. The fragment hears the view: the bell,
 * tapped links, the end of a selection (which shows the selection menu), and gesture names.
 */
public class TerminalFragment extends Fragment implements TerminalViewListener, MenuCallback,
        TerminalClipboardController.ActionCallback {
    /**
     * Argument key for the session id. Fragment arguments are kept when the system recreates the
     * fragment, so the id survives recreation.
     */
    private static final String SESSION_ID = "terminal_session_id";
    private TerminalClipboardController clipboardController;
    private SelectionMenuController selectionMenuController;
    private BellViewModel bell;

    /**
     * The only place the session id is stored; getSession reads it back from the arguments.
     */
    public static TerminalFragment newInstance(int sessionId) {
        TerminalFragment fragment = new TerminalFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(SESSION_ID, sessionId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Scoped to the activity and keyed by the id as a string (session 7 uses key "7"), so the
     * activity and every fragment asking for one id get the same model.
     */
    public static TerminalSessionViewModel getSessionModel(androidx.fragment.app.FragmentActivity activity, int sessionId) {
        return ViewModelProviders.of(activity).get(String.valueOf(sessionId), TerminalSessionViewModel.class);
    }

    /**
     * requireArguments throws if the fragment was not made through newInstance.
     */
    public int getSession() {
        return requireArguments().getInt(SESSION_ID);
    }

    @Nullable
    public Connection getConnection() {
        // Null once the fragment is detached from its activity.
        return getActivity() == null ? null : getSessionModel(getActivity(), getSession()).getConnection();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.terminal_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TerminalView terminalView = view.findViewById(R.id.terminalView);
        // TerminalActivity fills the model before it adds the page, but the session can still be
        // null, and the completion check below tests for that.
        TerminalSession session = getSessionModel(requireActivity(), getSession()).getTerminalState();
        terminalView.setTerminalSession(session);
        // Paired with setAttachedView(false) in onDestroyView.
        terminalView.setAttachedView(true);
        terminalView.setOnTerminalStatusChangedListener(this);
        AppPreferences preferences = TermiusStorage.getInstance().getPreferences();
        // Pinch-to-zoom stays on unless the preference is set to false.
        terminalView.setPinchEnabled(preferences.getBoolean("pinchToZoom", true));
        // Scoped to this fragment, unlike the session model, so each tab has its own bell state.
        bell = ViewModelProviders.of(this).get(BellViewModel.class);
        clipboardController = new TerminalClipboardController(requireContext(), terminalView);
        clipboardController.setListener(this);
        selectionMenuController = new SelectionMenuController(requireContext(), requireActivity().getWindow());
        // The PopupMenu is used only to inflate the menu resource into a Menu that the selection
        // controller keeps.
        PopupMenu menu = new PopupMenu(requireContext(), terminalView);
        menu.inflate(R.menu.terminal_selection_menu);
        selectionMenuController.setMenu(menu.getMenu());
        selectionMenuController.setView(terminalView);
        selectionMenuController.setCallback(this);
        // Autocomplete is a paid feature, on unless the settings turn it off.
        if (session != null && TermiusStorage.getInstance().isProModeActive()
                && preferences.getBoolean("autocompleteEnable", true)) {
            CompletionController completion = new CompletionController();
            // The count provider reports the size of the shared dictionary's candidate list each
            // time it is asked.
            completion.setCountProvider(() -> DefaultDictionary.getInstance().getCandidates().size());
            // The cast requires the fragment to be hosted by TerminalActivity.
            completion.setCallback(new CompletionCallback((TerminalActivity) requireActivity(), this));
            session.setCompletionHandler(completion);
        }
    }

    @Override
    public void onDestroyView() {
        ((TerminalView) requireView().findViewById(R.id.terminalView)).setAttachedView(false);
        // Disposed together with the view, because the controller was built around it in
        // onViewCreated.
        selectionMenuController.dispose();
        super.onDestroyView();
    }

    /** A selection ends with its text (the copy menu, or the paste menu on a blank); a tap with the links under it. */
    @Override
    public void onGestureText(TerminalView terminalView, ArrayList<String> lines, MotionEvent event) {
        SelectionManager selection = terminalView.getTerminalSelectionManager();
        if (selection != null && selection.isActive()) {
            // Blank means nothing but whitespace once the lines are joined, for example ["  ",
            // ""]. A blank selection opens the paste menu; any visible character opens the copy
            // menu instead.
            boolean blank = String.join("", lines).trim().isEmpty();
            selectionMenuController.setSelectionManager(selection);
            selectionMenuController.setMenuType(blank ? SelectionMenuController.MenuType.Paste
                    : SelectionMenuController.MenuType.Copy);
            if (blank) {
                selectionMenuController.startPasteMode();
            } else {
                selectionMenuController.startCopyMode();
            }
        } else if (!lines.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lines.get(0))));
            } catch (ActivityNotFoundException ignored) {
                // No installed app opens this text.
            }
        }
    }

    /** The bell sounds or vibrates as the settings say. */
    @Override
    public void onBellRang() {
        TerminalSettings settings = bell.getSettings();
        if (settings.isBellEnabled()) {
            if (settings.isBellVibration() && bell.getVibrator() != null) {
                // Vibration and sound are checked separately, so both can fire on one bell. The
                // vibration lasts 200 milliseconds, and a missing vibrator or ringtone is skipped.
                bell.getVibrator().vibrate(200);
            }
            if (settings.isBellSound() && bell.getRingtone() != null) {
                bell.getRingtone().play();
            }
        }
    }

    /** A gesture's name, such as the key a swipe sent. */
    @Override
    public void onTitleChanged(String title) {
        Toast.makeText(requireContext(), title, Toast.LENGTH_SHORT).show();
    }

    /** The selection was cancelled. */
    @Override
    public void onSessionClosed() {
        // Only the menu mode is reset; unlike onActionComplete, this does not clear the selection.
        selectionMenuController.resetMode();
    }

    @Override
    public void onActionComplete() {
        selectionMenuController.resetMode();
        selectionMenuController.clearSelection();
    }

    @Override
    public void onCopy(int id, CharSequence selected) {
        // Each menu action passes the item id on to the clipboard controller.
        clipboardController.copyToClipboard(id, selected);
    }

    @Override
    public void onPaste() {
        clipboardController.pasteFromClipboard();
    }

    @Override
    public void onGoogleSearch(int id, String selected) {
        clipboardController.searchGoogle(id, selected);
    }

    @Override
    public void onServerFaultSearch(int id, String selected) {
        clipboardController.searchServerFault(id, selected);
    }

    /**
     * The remaining view callbacks are left empty; the fragment reacts only to the ones above.
     */
    @Override
    public void onTerminalViewCreated(TerminalView view) {
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onTerminalViewScrolled(TerminalView view, int scrollX, int scrollY, int oldScrollX) {
    }

    @Override
    public void onTerminalViewDetached(TerminalView view) {
    }

    @Override
    public void onTerminalViewFocusChanged(TerminalView view, boolean hasFocus) {
    }

    @Override
    public void onTerminalViewStateChanged(TerminalView view, KeyCode keyCode, boolean isCombined) {
    }

    @Override
    public void onSessionFinished() {
    }

    @Override
    public void onSessionStarted() {
    }

    @Override
    public void onTerminalViewResized(TerminalView terminalView) {
    }

    /** The text on the screen, posted as output arrives (at most once a second). */
    public static class ScreenContentEvent {
        /**
         * Final, so the text cannot change after the event is posted.
         */
        public final String content;

        public ScreenContentEvent(String content) {
            this.content = content;
        }
    }

    /** The text on the screen, posted when the user scrolls the terminal. */
    public static class TextEvent {
        public final String text;

        public TextEvent(String text) {
            this.text = text;
        }
    }
}
