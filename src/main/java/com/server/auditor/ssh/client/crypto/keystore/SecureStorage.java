package com.server.auditor.ssh.client.crypto.keystore;

import com.server.auditor.ssh.client.app.AppPreferences;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

/**
 * String-keyed byte storage backed by an AppPreferences repository. SecureStorageFactory calls
 * initialize right after construction, and initialize may throw the listed key-store checked
 * exceptions.
 */
public abstract class SecureStorage {
  public abstract void initialize() throws InvalidAlgorithmParameterException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableEntryException;
  public abstract AppPreferences getRepository();
  public abstract void put(String key, byte[] value);
  public abstract byte[] get(String key, byte[] defaultValue);
  public abstract void remove(String key);
}
