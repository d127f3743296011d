/*
 * Callbacks a client implements to learn of a terminal view's creation, detachment, resizing,
 * focus, scrolling, key state and gesture text, and of session events: start, finish, close, bell
 * and title changes.
 */
package com.valmenex.terminal.view;

import android.view.MotionEvent;

import app.terminal.KeyCode;

import java.util.ArrayList;

/**
 * Interface for communication between {@link TerminalView} and its client class.
 */
public interface TerminalViewListener {
    void onTerminalViewCreated(TerminalView view);

    void onSizeChanged(int w, int h, int oldw, int oldh);

    void onKeyboardShown();

    void onTerminalViewScrolled(TerminalView view, int scrollX, int scrollY, int oldScrollX);

    void onTerminalViewDetached(TerminalView view);

    void onTerminalViewFocusChanged(TerminalView view, boolean hasFocus);

    void onTerminalViewStateChanged(TerminalView view, KeyCode keyCode, boolean isCombined);

    void onGestureText(TerminalView terminalView, ArrayList<String> lines, MotionEvent event);

    void onSessionFinished();

    void onSessionStarted();

    void onSessionClosed();

    void onBellRang();

    void onTerminalViewResized(TerminalView terminalView);

    void onTitleChanged(String title);
}
