/*
 * Stores a set of Base64 handle strings for each key hash, under the preferences key "key_" plus
 * the Base64-encoded hash. keyCache keeps an in-memory set for each such preferences key.
 * getHandles first converts a legacy single-string entry to a set, then reads the stored set or
 * falls back to the cached one. putHandle clears the entry and then adds the new handle, writing
 * it to preferences only if an entry existed before the call.
 */
package com.server.auditor.ssh.client.yubikey;

import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map key hash -> handle. Default implementation is based on {@link SharedPreferences}.
 */
public class KeyHandleStore
{
	private final SharedPreferences prefs;
	/**
	 * Keyed by the same "key_" strings. Its sets are live objects: storeHandle adds to them and
	 * writes them, and getHandles can return them.
	 */
	private final Map<String, Set<String>> keyCache;
	
	
	public KeyHandleStore(SharedPreferences prefs)
		{
		this.prefs = prefs;

		keyCache = new HashMap<String, Set<String>>();
		}
	
	
	
	public Set<byte[]> getHandles(byte []keyHash)
		{
		String prefsKey = "key_" + encodeKey(keyHash);
		// The value is read through getAll because getStringSet throws ClassCastException when the
		// stored value is a String.
		Object legacyValue = prefs.getAll().get(prefsKey);
		if (legacyValue instanceof String) {
			Set<String> set = new HashSet<String>();
			set.add((String) legacyValue);
			prefs.edit().putStringSet(prefsKey, set).apply();
			}

		// apply updates the in-memory preferences at once, so the migrated set is visible here.
		// For a hash with nothing stored, the cached set is decoded instead; it is created empty
		// if absent, so the result is an empty set.
		return decodeSet(prefs.getStringSet(prefsKey, getOrCreateCache(prefsKey)));
		}
	
	
	
	private static String encodeKey(byte []key)
		{ return Base64.encodeToString(key, Base64.NO_WRAP);}
	
	
	
	private static byte []decodeKey(String encoded)
		{
		// A null string decodes to a null array rather than failing.
		if (encoded == null)
			return null;
		
		byte []decoded = Base64.decode(encoded, Base64.NO_WRAP);
		return decoded;
		}



	private static Set<byte[]> decodeSet(Set<String> input) {
		Set<byte[]> converted = new HashSet<byte[]>();
		for (String aoeu : input) {
			converted.add(decodeKey(aoeu));
		}
		return converted;
	}
	
	
	private Set<String> getOrCreateCache(String prefsKey)
		{
		Set<String> cache = keyCache.get(prefsKey);
		if (cache == null)
			{
			cache = new HashSet<String>();
			keyCache.put(prefsKey, cache);
			}
		return cache;
		}
	
	
	
	private void storeHandle(byte []keyHash, byte []handle, boolean updateStorage)
		{
		String prefsKey = "key_" + encodeKey(keyHash);
		SharedPreferences.Editor editor = prefs.edit();
		
		// An empty handle means clear: both the cache entry and the stored value are removed.
		if (handle.length > 0)
			{
			String encodedHandle = encodeKey(handle);
			Set<String> encodedHandleSet = getOrCreateCache(prefsKey);
			encodedHandleSet.add(encodedHandle);
			if (updateStorage) 
				editor.putStringSet(prefsKey, encodedHandleSet);
			else
				editor.remove(prefsKey);
			}
		else
			{
			keyCache.remove(prefsKey);
			editor.remove(prefsKey);
			}
		editor.apply();
		}
	
	
	
	public void putHandle(byte []keyHash, byte []handle)
		{
		String prefsKey = "key_" + encodeKey(keyHash);
		// Checked before the clear below removes the entry. For example, a hash with no prior
		// entry gives false, so the new handle stays only in keyCache and the stored key is
		// removed.
		boolean updateStorage = prefs.contains("key_" + encodeKey(keyHash));

		storeHandle(keyHash, new byte[0], true); //Clear prior storage for this keyHash
		storeHandle(keyHash, handle, updateStorage); //Add the current handle to storage
		}
	}
