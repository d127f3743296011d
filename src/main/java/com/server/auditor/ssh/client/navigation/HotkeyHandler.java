/*
 * Maps single key releases to actions on a host screen reached through HotkeyHost, and reports
 * most of them by posting sticky toast events on the shared event bus. handleKeyEvent reacts only
 * to ACTION_UP, so each key fires once per press. Its return value tells the caller whether to
 * consume the event.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.KeyEvent;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.utils.EventBusHolder;

public class HotkeyHandler {

	/**
	 * The screen the handler drives; views, strings, host names and actions are reached only
	 * through these methods.
	 */
	public interface HotkeyHost {
		public boolean canOpenSidePanel();
		public String getString(int resId);
		public String getCurrentHostName();
		public String getHostName(int pos);
		public <T extends View> T findViewById(int id);
		public void quickConnect();
		public void openSearch();
	}

	/**
	 * Empty marker posted for the N key; subscribers decide what it triggers.
	 */
	public static class HotkeyEvent {}

	boolean handleKeyEvent(HotkeyHost host, KeyEvent event) {
		boolean handled = false;

		// Key-down events skip the switch and return false, so they pass through unhandled.
		if(event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_F: {
					// F clicks the search button only if it exists and is visible, but the key is
					// consumed either way.
					View searchButton = host.findViewById(R.id.search);
					if (searchButton != null && searchButton.getVisibility() == View.VISIBLE) {
						searchButton.performClick();
						EventBusHolder.getEventBus().postSticky(new SshNavigationDrawerActivity.HotkeysToastEvent(host.getString(R.string.hotkey_toast_find)));
					}
					handled = true;
					break;
				}
				case KeyEvent.KEYCODE_SLASH: {
					host.openSearch();
					handled = true;
					break;
				}
				case KeyEvent.KEYCODE_M: {
					// M posts a toast only when the side panel cannot be opened; nothing here
					// opens the panel.
					if(!host.canOpenSidePanel()) {
						EventBusHolder.getEventBus().postSticky(new SshNavigationDrawerActivity.HotkeysToastEvent(host.getString(R.string.hotkey_toast_open_side_panel)));
					}
					handled = true;
					break;
				}
				case KeyEvent.KEYCODE_N: {
					// Sticky post keeps the event on the bus, so a subscriber that registers later
					// still receives it.
					EventBusHolder.getEventBus().postSticky(new HotkeyEvent());
					handled = true;
					break;
				}
                case KeyEvent.KEYCODE_S: {
                    View saveButton = host.findViewById(R.id.save);
                    // As with F, the save click and toast need a visible button, but S is consumed
                    // regardless.
                    if(saveButton != null && saveButton.getVisibility() == View.VISIBLE) {
                        saveButton.performClick();
						EventBusHolder.getEventBus().postSticky(new SshNavigationDrawerActivity.HotkeysToastEvent(host.getString(R.string.hotkey_toast_save)));
                    }
                    handled = true;
                break;
                }
				case KeyEvent.KEYCODE_T: {
					host.quickConnect();
					EventBusHolder.getEventBus().postSticky(new SshNavigationDrawerActivity.HotkeysToastEvent(host.getString(R.string.hotkey_toast_quickconnect)));
					handled = true;

					break;
				}

				case KeyEvent.KEYCODE_0:
					// 0 is consumed only when tab switching is enabled in storage; otherwise
					// handled stays false and the key passes on.
					if (TermiusStorage.getInstance().isTabSwitchingEnabled()) {
						String hostName = host.getCurrentHostName();
						String toastText = host.getString(R.string.hotkey_switch_to_the) + " " + hostName;
						EventBusHolder.getEventBus().postSticky(new SshNavigationDrawerActivity.HotkeysToastEvent(toastText));
						handled = true;
					}
					break;

				case KeyEvent.KEYCODE_1:
				case KeyEvent.KEYCODE_2:
				case KeyEvent.KEYCODE_3:
				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_5:
				case KeyEvent.KEYCODE_6:
				case KeyEvent.KEYCODE_7:
				case KeyEvent.KEYCODE_8:
				case KeyEvent.KEYCODE_9: {
					// Digit keys 1-9 map to positions 0-8
					String hostName = host.getHostName(event.getKeyCode() - KeyEvent.KEYCODE_1);
					// Works because KEYCODE_1 to KEYCODE_9 are consecutive: KEYCODE_3 minus
					// KEYCODE_1 gives position 2. Unlike 0, these digits are consumed whatever the
					// tab-switching setting. The toast is the localized prefix, a space, then the
					// host name.
					String toastText = host.getString(R.string.hotkey_switch_to_the) + " " + hostName;
					EventBusHolder.getEventBus().postSticky(new SshNavigationDrawerActivity.HotkeysToastEvent(toastText));
					handled = true;


					break;
					}
			}
		}

		// Any other key, and every key-down, returns false.
		return handled;
	}
}
