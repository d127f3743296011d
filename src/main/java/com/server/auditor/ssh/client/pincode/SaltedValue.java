/*
 * Stores booleans as a key followed by "true" or "false" and reads them back only when the key
 * prefix matches; for example, saltedValue(true, "k") gives "ktrue".
 */
package com.server.auditor.ssh.client.pincode;

import kotlin.jvm.internal.Intrinsics;

public final class SaltedValue {
    public static final String saltedValue(boolean value, String key) {
        Intrinsics.checkParameterIsNotNull(key, "salt");
        return key + String.valueOf(value);
    }

    public static final boolean parseSaltedBoolean(String value, String key, boolean defValue) {
        Intrinsics.checkParameterIsNotNull(value, "$this$parseCommentedBoolean");
        Intrinsics.checkParameterIsNotNull(key, "salt");
        // A value shorter than the key plus four, the length of "true", cannot hold a flag, so
        // defValue is returned.
        if (value.length() < (key.length()) + 4) {
            return defValue;
        }
        if (Intrinsics.areEqual(value.subSequence(0, key.length()), (Object) key)) {
            // The rest is parsed by Boolean.parseBoolean, which ignores case. Anything other than
            // "true", such as "kxyz" for key "k", gives false, not defValue.
            return Boolean.parseBoolean(value.subSequence(key.length(), value.length()).toString());
        }
        return defValue;
    }
}
