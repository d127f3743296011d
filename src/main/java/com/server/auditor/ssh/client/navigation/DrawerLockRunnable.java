/*
 * When run, locks the activity's navigation drawer closed, reading the activity's drawerLayout
 * field at that moment, so that field must already be set.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.drawerlayout.widget.DrawerLayout;

class DrawerLockRunnable implements Runnable {
	final SshNavigationDrawerActivity activity;

	DrawerLockRunnable(SshNavigationDrawerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

}
