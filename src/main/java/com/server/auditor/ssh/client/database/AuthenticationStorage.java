/*
 * Looks up and deletes the stored credentials for one connection, keyed by the URI's string form.
 * The key id lives in plain shared preferences under the URI string plus a "KeyId" suffix, and the
 * password lives in the encrypted preferences under the bare URI string.
 */
package com.server.auditor.ssh.client.database;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.crypto.CryptoPreferences;

import java.net.URI;

public class AuthenticationStorage {
	private CryptoPreferences mEncryptionSharedPreferences;
	private SharedPreferences mSharedPreferences;

	public AuthenticationStorage(CryptoPreferences encryptionSharedPreferences,
								 SharedPreferences sharedPreferences) {
		mEncryptionSharedPreferences = encryptionSharedPreferences;
		mSharedPreferences = sharedPreferences;
	}

	public int getKeyIdByUri(URI uri) {
		// Yields 0 when no key id is stored for this URI.
		return mSharedPreferences.getInt(uri.toString() + "KeyId", 0);
	}

	public String getPasswordByUri(URI uri) {
		return mEncryptionSharedPreferences.getEncryptedString(uri.toString(), "");
	}

	public boolean removeKeyByUri(URI uri) {
		return mSharedPreferences.edit().remove(uri.toString() + "KeyId").commit();
	}

	public boolean removePasswordByUri(URI uri) {
		return mEncryptionSharedPreferences.removeEncrypted(uri.toString());
	}
}
