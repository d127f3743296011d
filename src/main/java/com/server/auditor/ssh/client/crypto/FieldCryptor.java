/*
 * Decrypts or encrypts, in place, the fields of a model object that carry the Encrypted or
 * EncryptedWithFallback annotations, using the given StringCipher for each string value.
 * Decryption walks the declared fields of the object's class and its superclasses, while
 * encryption covers public fields and recurses into annotated fields that are not Strings. Both
 * methods return the same object cast to the requested class. They return null when the object is
 * not of that class or when a field fails, and fields handled before that failure stay changed.
 */
package com.server.auditor.ssh.client.crypto;

import android.util.Base64;

import com.valmenex.termius.libtermius.crypto.Utils;
import com.server.auditor.ssh.client.encryption.DecryptionFallbackMode;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.encryption.EncryptedWithFallback;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.api.StringCipher;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FieldCryptor {
    private final StringCipher cryptoProvider;
    private boolean encryptAnnotatedOnly;
    /**
     * Keyed by the simple name of the class that declares the failing field; a name not listed
     * gives a null entity type.
     */
    private Map<String, AvoAnalytics.EntityType> entityTypes = new HashMap();

    public FieldCryptor(StringCipher stringCipher) {
        this.cryptoProvider = stringCipher;
        this.entityTypes.put("SshKey", AvoAnalytics.EntityType.PRIVATE_KEY);
        this.entityTypes.put("IdentityWithoutForeign", AvoAnalytics.EntityType.IDENTITY);
        this.entityTypes.put("Snippet", AvoAnalytics.EntityType.SNIPPET);
        this.entityTypes.put("SshConfigWithoutForeign", AvoAnalytics.EntityType.SSHCONFIG);
        this.entityTypes.put("TelnetConfigWithoutForeign", AvoAnalytics.EntityType.TELNET_CONFIG);
        this.entityTypes.put("GroupWithoutForeign", AvoAnalytics.EntityType.GROUP);
        this.entityTypes.put("HostWithoutForeign", AvoAnalytics.EntityType.HOST);
        this.entityTypes.put("RuleWithoutForeign", AvoAnalytics.EntityType.PORT_FORWARDING_RULE);
        this.entityTypes.put("PortKnocking", AvoAnalytics.EntityType.PORT_KNOCKING_RULE);
        this.entityTypes.put("Tag", AvoAnalytics.EntityType.TAG);
        this.entityTypes.put("KnownHost", AvoAnalytics.EntityType.KNOWN_HOST);
        this.entityTypes.put("Proxy", AvoAnalytics.EntityType.PROXY);
        // Read once here, so a later change to the storage flag only affects new instances. When
        // true, EncryptedWithFallback fields are encrypted as well; Encrypted fields are encrypted
        // either way.
        this.encryptAnnotatedOnly = TermiusStorage.getInstance().isFallbackFieldsEncryptionEnabled();
    }

    private boolean isValidCiphertext(byte[] data) {
        // The length test runs first, so the version is only read from arrays of at least 43
        // bytes; a 42-byte array fails whatever its header.
        return data.length > 42 && Utils.getVersionFromCiphertext(data) == 4 && data[1] == 1;
    }

    public <T> T decryptFields(Object obj, Class<T> cls) {
        if (!cls.isInstance(obj)) {
            return null;
        }
        Class<?> currentClass = obj.getClass();
        while (currentClass != null) {
            for (Field field : currentClass.getDeclaredFields()) {
                EncryptedWithFallback encryptedWithFallback = field.getAnnotation(EncryptedWithFallback.class);
                if (field.isAnnotationPresent(Encrypted.class) || encryptedWithFallback != null) {
                    try {
                        // Null fields are skipped, so String.valueOf below never turns null into
                        // the text "null".
                        if (field.get(obj) == null) {
                            continue;
                        }
                        String fieldValue = String.valueOf(field.get(obj));
                        // A malformed string makes decode throw IllegalArgumentException, which is
                        // handled by the fallback logic in the catch.
                        boolean isValidCiphertext = isValidCiphertext(Base64.decode(fieldValue, Base64.DEFAULT));
                        // Fields that fall back to their unchanged value are only decrypted when they hold ciphertext
                        if (encryptedWithFallback != null && encryptedWithFallback.decryptionFallback().equals(DecryptionFallbackMode.UNCHANGED) && !isValidCiphertext) {
                            continue;
                        }
                        // A null result counts as failure, which is how decryption errors are
                        // detected here rather than by exception.
                        String decrypted = this.cryptoProvider.decrypt(fieldValue);
                        if (decrypted != null) {
                            field.set(obj, decrypted);
                            continue;
                        }
                        if (obj instanceof CryptoErrorInterface) {
                            int id = ((CryptoErrorInterface) obj).getId();
                            // Stays 0 when the value cannot be decoded or its version cannot be
                            // read.
                            int version = 0;
                            try {
                                version = Utils.getVersionFromCiphertext(Base64.decode(fieldValue, Base64.DEFAULT));
                            } catch (Exception unused) {
                            }
                            AvoAnalytics.EntityType entityType = this.entityTypes.get(currentClass.getSimpleName());
                            AnalyticsTracker.getInstance().trackCryptoError(AvoAnalytics.CryptoAction.DECRYPTION, entityType, id, version);
                        }
                        // Reached whether or not the object reports crypto errors; one
                        // undecryptable field discards the whole result.
                        return null;
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        // Reflection and Base64 errors clear the whole result unless the field
                        // falls back to UNCHANGED, in which case the field keeps its current value
                        // and the loop moves on.
                        if (encryptedWithFallback == null || encryptedWithFallback.decryptionFallback() != DecryptionFallbackMode.UNCHANGED) {
                            timber.log.Timber.d("---Decrypt: clear field because could not decrypt", new Object[0]);
                            return null;
                        }
                        timber.log.Timber.d("---Decrypt: field unchanged", new Object[0]);
                        try {
                            timber.log.Timber.d("---Decrypt: fallback cryptable: %s", field.get(obj));
                        } catch (IllegalAccessException unused3) {
                            timber.log.Timber.d("---Decrypt: fallback cryptable failed", new Object[0]);
                        }
                    }
                }
            }
            // Superclass fields are visited after the subclass's own fields, all the way up to
            // Object.
            currentClass = currentClass.getSuperclass();
        }
        return cls.cast(obj);
    }

    public <T> T encryptFields(Object obj, Class<T> cls) {
        if (!cls.isInstance(obj)) {
            return null;
        }
        // getFields lists only public fields, inherited ones included, unlike the declared-field
        // walk in decryptFields.
        for (Field field : obj.getClass().getFields()) {
            boolean hasFallbackAnnotation = field.isAnnotationPresent(EncryptedWithFallback.class);
            if (field.isAnnotationPresent(Encrypted.class) || (this.encryptAnnotatedOnly && hasFallbackAnnotation)) {
                if (field.getType().equals(String.class)) {
                    try {
                        String plaintext = ConnectionUtils.nullToEmpty((String) field.get(obj));
                        String encrypted = this.cryptoProvider.encrypt(plaintext);
                        // A null ciphertext aborts with null, and the fields encrypted before it
                        // keep their new values.
                        if (encrypted == null) {
                            return null;
                        }
                        field.set(obj, encrypted);
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Nested objects are encrypted in place and the return value is ignored; a
                        // null field value fails the isInstance check and is skipped.
                        encryptFields(field.get(obj), field.getType());
                    } catch (IllegalAccessException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        return cls.cast(obj);
    }
}
