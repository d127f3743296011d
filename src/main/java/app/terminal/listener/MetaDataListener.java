/*
 * Session state listener also told when session metadata is available.
 */
package app.terminal.listener;

import app.terminal.session2.Session;

public interface MetaDataListener extends Session.StateListener
{
	void onMetaData();
}
