/*
 * Copies rows from an older database layout into the new tables, driven by caller-supplied cursors
 * over the old URI, host, connection and port-forwarding tables. migrateHosts turns each old host
 * into an identity row and an ssh_config row, pulling the password and key id out of preference
 * storage keyed by the host's URI and removing them afterwards. migratePortForwarding copies rule
 * columns as strings, and migrateHistory builds a JSON command for each connection. Both
 * migrateHosts and migrateHistory resolve URIs by scanning the shared URI cursor, which moves that
 * cursor's position. Nothing here closes the cursors or opens a transaction.
 */
package com.server.auditor.ssh.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.crypto.CryptoPreferences;
import com.server.auditor.ssh.client.crypto.DefaultCryptor;
import com.server.auditor.ssh.client.crypto.api.StringCipher;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.SshJsonBuilder;

import java.net.URI;

import org.json.JSONException;

import analytics.tracking.core.manager.TrackingManager;

public class OldDataSchemeLoader {

	/**
	 * Identities created by migrateHosts go into this table name, which differs from
	 * Table.IDENTITY.
	 */
	private static final String IDENTITY = "ssh_identity";

	private final Cursor mUris;
	private final Cursor mHosts;
	private final Cursor mConnections;
	private final Cursor mPortForwarding;
	private final Cursor mUserKeys;
	private final SQLiteDatabase mDb;
	private final Context mContext;

	/**
	 * Each argument passes through TrackingManager.requireNonNull before it is stored.
	 */
	OldDataSchemeLoader(Context context,
						SQLiteDatabase db,
						Cursor uris,
						Cursor hosts,
						Cursor connections,
						Cursor portForwarding) {
		TrackingManager.requireNonNull(context);
		TrackingManager.requireNonNull(db);
		TrackingManager.requireNonNull(uris);
		TrackingManager.requireNonNull(hosts);
		TrackingManager.requireNonNull(connections);
		TrackingManager.requireNonNull(portForwarding);

		mContext = context;
		mDb = db;
		mUris = uris;
		mHosts = hosts;
		mConnections = connections;
		mPortForwarding = portForwarding;
		mUserKeys = null;
	}

	/**
	 * An empty host cursor makes this a no-op, and preference-held credentials are read through a
	 * fresh AuthenticationStorage.
	 */
	public void migrateHosts() {
		CryptoPreferences cryptoPreferences = new CryptoPreferences(mContext);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		AuthenticationStorage authenticationStorage = new AuthenticationStorage(cryptoPreferences, preferences);

		if (mHosts.moveToFirst()) {
			ContentValues identity;
			ContentValues localConfig;
			ContentValues sshHost;
			// Column indexes are resolved once before the loop; the title comes from the old
			// column named alias.
			int idColumn = mHosts.getColumnIndex(Column.ID);
			int osNameColumn = mHosts.getColumnIndex(Column.OS_NAME);
			int titleColumn = mHosts.getColumnIndex("alias");
			int idOnServerColumnIndex = mHosts.getColumnIndex(Column.ID_ON_SERVER);
			int charsetColumn = mHosts.getColumnIndex(Column.CHARSET);
			int colorSchemeColumn = mHosts.getColumnIndex(Column.COLOR_SCHEME);
			int fontSizeColumn = mHosts.getColumnIndex(Column.FONT_SIZE);
			int uriIdColumn = mHosts.getColumnIndex(Column.URI_ID);
			// One cipher instance re-encrypts each password read from CryptoPreferences before it
			// goes into the identity row.
			StringCipher cryptor = new DefaultCryptor();

			do {
				identity = new ContentValues();
				localConfig = new ContentValues();
				sshHost = new ContentValues();
				String title = mHosts.getString(titleColumn);
				// The result is null when no URI row has this id, so the URI-based lookups are
				// skipped.
				URI connectionUri = getUriById(mHosts.getLong(uriIdColumn));
				String password = connectionUri == null ? null
						: cryptor.encrypt(authenticationStorage.getPasswordByUri(connectionUri));
				// getKeyIdByUri gives 0 when no key is stored, so a host with a URI but no key
				// gets SSH_KEY_ID 0, while a host without a URI gets null.
				Integer keyId = connectionUri == null ? null
						: authenticationStorage.getKeyIdByUri(connectionUri);

				// A missing alias falls back to the host formatted from the URI; with neither
				// present the title stays null.
				if (title == null && connectionUri != null) {
					title = ConnectionUtils.formatUriHost(connectionUri);
				}

				identity.put(Column.TITLE, title);
				if (connectionUri != null) {
					identity.put(Column.USERNAME, connectionUri.getUserInfo());
					Integer port = connectionUri.getPort();
					// the default SSH port is stored as null
					localConfig.put(Column.PORT, port == 22 ? null : port);
					sshHost.put(Column.ADDRESS, connectionUri.getHost());
				}
				identity.put(Column.PASSWORD, password);
				identity.put(Column.SSH_KEY_ID, keyId);
				localConfig.put(Column.CHARSET, mHosts.getString(charsetColumn));
				localConfig.put(Column.COLOR_SCHEME, mHosts.getString(colorSchemeColumn));
				Integer fontSize = mHosts.getInt(fontSizeColumn);
				// A stored font size of -1 becomes null; any other value is kept.
				localConfig.put(Column.FONT_SIZE, fontSize == -1 ? null : fontSize);
				sshHost.put(Column.TITLE, title);
				sshHost.put(Column.OS_NAME, mHosts.getString(osNameColumn));
				sshHost.put(Column.ID_ON_SERVER, mHosts.getInt(idOnServerColumnIndex));
				sshHost.put(Column.ID, mHosts.getInt(idColumn));
				// The returned row ids link the rows: the identity id goes into the config values
				// before the config insert, and the config id then goes into sshHost.
				// SQLiteDatabase.insert returns -1 on error, and that value would be stored as the
				// link.
				localConfig.put(Column.SSH_IDENTITY_ID, mDb.insert(IDENTITY, null, identity));
				sshHost.put(Column.SSH_CONFIG_ID, mDb.insert(Table.SSH.CONFIG, null, localConfig));

				// Credentials leave preference storage only after the rows carrying them have been
				// inserted for this host.
				if (connectionUri != null) {
					authenticationStorage.removeKeyByUri(connectionUri);
					authenticationStorage.removePasswordByUri(connectionUri);
				}
			} while (mHosts.moveToNext());
		}
	}

	/**
	 * Copies each rule into port_forwarding, keeping its old _id; cursorStringToContentValues
	 * reads each column by name as a string.
	 */
	public void migratePortForwarding() {
		if (mPortForwarding.moveToFirst()) {
			do {
				ContentValues rule = new ContentValues();

				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.ID, rule, Column.ID);
				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.HOST_ID, rule, Column.HOST_ID);
				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.LOCAL_PORT, rule, Column.LOCAL_PORT);
				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.REMOTE_PORT, rule, Column.REMOTE_PORT);
				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.BOUND_ADDRESS, rule, Column.BOUND_ADDRESS);
				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.TYPE, rule, Column.TYPE);
				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.FORWARDING_HOST, rule, Column.FORWARDING_HOST);
				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.ID_ON_SERVER, rule, Column.ID_ON_SERVER);
				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.STATUS, rule, Column.STATUS);
				DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.ID_ON_SERVER, rule, Column.ID_ON_SERVER);

				mDb.insert(Table.PORT_FORWARDING, null, rule);
			} while (mPortForwarding.moveToNext());
		}
	}

	/**
	 * Only connections whose id matches a URI row produce a history entry, with the connection's
	 * id and datetime kept.
	 */
	public void migrateHistory() {
		if (mConnections.moveToFirst()) {
			ContentValues values;
			int idColumn = mConnections.getColumnIndex(Column.ID);
			int datetimeColumn = mConnections.getColumnIndex(Column.DATETIME);
			do {
				values = new ContentValues();
				URI uri = getUriById(mConnections.getLong(idColumn));
				if(uri != null){
					String command;
					try {
						command = SshJsonBuilder.buildSshJson(uri.getHost(),
								uri.getUserInfo(), uri.getPort());
					} catch (JSONException je) {
						// Inside a do-while, continue still runs moveToNext, so a JSONException
						// skips just this connection.
						continue;
					}
					values.put(Column.ID, mConnections.getLong(idColumn));
					values.put(Column.CREATED_AT, mConnections.getString(datetimeColumn));
					values.put(Column.COMMAND, command);
					mDb.insert(Table.HISTORY, null, values);
				}
			} while (mConnections.moveToNext());
		}
	}

	private URI getUriById(long id) {
		if (mUris.moveToFirst()) {
			int usernameColumn = mUris.getColumnIndex(Column.USERNAME);
			int hostColumn = mUris.getColumnIndex(Column.HOST);
			int portColumn = mUris.getColumnIndex(Column.PORT);
			int idColumn = mUris.getColumnIndex(Column.ID);

			do {
				if (mUris.getLong(idColumn) == id) {
					return URI.create("ssh://" + mUris.getString(usernameColumn) + "@" +
							mUris.getString(hostColumn) + ":" + mUris.getString(portColumn));
				}
			} while (mUris.moveToNext());
		}

		return null;
	}
}
