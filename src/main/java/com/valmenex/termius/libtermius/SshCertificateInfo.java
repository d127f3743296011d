/*
 * Read-only record of an SSH certificate: id, principals, serial, validity bounds, critical
 * options, extensions, type name, fingerprints, and signing key and keypair names. There are no
 * setters, and the only constructor takes no arguments. So the fields stay at null, or 0 for the
 * longs, unless they are written directly, as JNI code can do.
 */
package com.valmenex.termius.libtermius;

public class SshCertificateInfo {
    // CRITICAL OPTIONS
    public static class CriticalOption {
        private String name;
        private String value;

        /**
         * Name and value of one critical option.
         */
        public CriticalOption(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    // METADATA
    private String id;
    private String[] principals;
    /**
     * The three longs default to 0, which is what their getters return if nothing writes them.
     */
    private long serial = 0;
    private long validBefore = 0;
    private long validAfter = 0;
    private CriticalOption[] criticalOptions;
    /**
     * Extensions are plain strings, while critical options carry a name and a value.
     */
    private String[] extensions;
    private String certificateTypeName;
    private String publicKeyFingerprint;

    // SIGNER
    private String signingKey;
    private String signingKeyFingerprint;
    private String signingKeyName;

    // KEYPAIR
    private String keyName;
    private String publicKeyName;

    public SshCertificateInfo() {
    }

    public String getCertificateTypeName() {
        return certificateTypeName;
    }

    /**
     * Returns the stored array itself, so a caller's changes to its elements show up in this
     * object.
     */
    public CriticalOption[] getCriticalOptions() {
        return criticalOptions;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public String getId() {
        return id;
    }

    public String getKeyName() {
        return keyName;
    }

    public String[] getPrincipals() {
        return principals;
    }

    public String getPublicKeyFingerprint() {
        return publicKeyFingerprint;
    }

    public String getPublicKeyName() {
        return publicKeyName;
    }

    public long getSerial() {
        return serial;
    }

    public String getSigningKey() {
        return signingKey;
    }

    public String getSigningKeyFingerprint() {
        return signingKeyFingerprint;
    }

    public String getSigningKeyName() {
        return signingKeyName;
    }

    public long getValidAfter() {
        return validAfter;
    }

    public long getValidBefore() {
        return validBefore;
    }
}
