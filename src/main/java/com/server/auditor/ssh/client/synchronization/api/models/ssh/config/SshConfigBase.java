/*
 * Holds the shared SSH settings of a config sync payload, with Gson keys for color scheme,
 * charset, port, font size, mosh and agent-forwarding flags, mosh server command, environment
 * variables and sharing. Every field except environmentVariables is final and fixed by the
 * constructor. encrypt, decrypt and the setter rewrite environmentVariables in place, so callers
 * must track whether an instance currently holds plaintext or ciphertext before calling either
 * method.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.server.auditor.ssh.client.crypto.api.StringCipher;
import com.server.auditor.ssh.client.encryption.DecryptionFallbackMode;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.encryption.EncryptedWithFallback;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

import kotlin.jvm.internal.Intrinsics;

public class SshConfigBase implements Encryptable {

    @SerializedName("color_scheme")
    private final String colorScheme;

    @SerializedName("charset")
    private final String charset;

    @SerializedName("port")
    private final int port;

    @SerializedName("font_size")
    private final int fontSize;

    @SerializedName("use_mosh")
    private final boolean isUseMosh;

    @SerializedName("agent_forwarding")
    private final boolean isUseAgentForwarding;

    /**
     * Annotated for encryption with DecryptionFallbackMode.UNCHANGED, yet final, so only the
     * constructor ever assigns it.
     */
    @EncryptedWithFallback(decryptionFallback = DecryptionFallbackMode.UNCHANGED)
    @SerializedName("mosh_server_command")
    private final String moshServerCommand;

    /**
     * The only non-final field, because encrypt, decrypt and setEnvironmentVariables all replace
     * its value.
     */
    @Encrypted
    @SerializedName("env_variables")
    private String environmentVariables;

    /**
     * Boxed Boolean with no constructor check, so unlike the other fields it may be null.
     */
    @SerializedName("is_shared")
    private final Boolean isShared;

    public SshConfigBase(
            String colorScheme,
            String charset,
            int port,
            int fontSize,
            boolean isUseMosh,
            boolean isUseAgentForwarding,
            String moshServerCommand,
            String environmentVariables,
            Boolean isShared
    ) {
        // A null in any of these four Strings fails here with an exception naming the parameter.
        // port, fontSize and the two flags are primitives and cannot be null.
        Intrinsics.checkNotNullParameter(colorScheme, "colorScheme");
        Intrinsics.checkNotNullParameter(charset, "charset");
        Intrinsics.checkNotNullParameter(moshServerCommand, "moshServerCommand");
        Intrinsics.checkNotNullParameter(environmentVariables, "environmentVariables");
        this.colorScheme = colorScheme;
        this.charset = charset;
        this.port = port;
        this.fontSize = fontSize;
        this.isUseMosh = isUseMosh;
        this.isUseAgentForwarding = isUseAgentForwarding;
        this.moshServerCommand = moshServerCommand;
        this.environmentVariables = environmentVariables;
        this.isShared = isShared;
    }

    public final int getPort() {
        return this.port;
    }

    public final String getCharset() {
        return this.charset;
    }

    public final int getFontSize() {
        return this.fontSize;
    }

    public final boolean isUseMosh() {
        return this.isUseMosh;
    }

    public final boolean isUseAgentForwarding() {
        return this.isUseAgentForwarding;
    }

    public final String getColorScheme() {
        return this.colorScheme;
    }

    public final String getMoshServerCommand() {
        return this.moshServerCommand;
    }

    public final String getEnvironmentVariables() {
        return this.environmentVariables;
    }

    public final void setEnvironmentVariables(String environmentVariables) {
        // Rejects null, keeping environmentVariables non-null for the cipher calls in encrypt and
        // decrypt.
        Intrinsics.checkNotNullParameter(environmentVariables, "<set-?>");
        this.environmentVariables = environmentVariables;
    }

    public final Boolean isShared() {
        return this.isShared;
    }

    /**
     * Decrypts only environmentVariables. If the decryptor returns null, the not-null check fails
     * before the assignment, so the field keeps its old value.
     */
    @Override
    public void decrypt(StringCipher decryptor) {
        Intrinsics.checkNotNullParameter(decryptor, "decryptor");
        String decryptedEnvironmentVariables = decryptor.decrypt(this.environmentVariables);
        Intrinsics.checkNotNullExpressionValue(decryptedEnvironmentVariables, "decryptedEnvironmentVariables");
        environmentVariables = decryptedEnvironmentVariables;
    }

    @Override
    public void encrypt(StringCipher encryptor) {
        Intrinsics.checkNotNullParameter(encryptor, "encryptor");
        // environmentVariables is encrypted from its current value before the field scan and
        // written back only at the end. Its final value is therefore this single encryption of the
        // original text, whatever the loop wrote to that field.
        String encryptedEnvironmentVariables = encryptor.encrypt(this.environmentVariables);

        // getDeclaredFields on the runtime class lists only that class's own fields, so for a
        // subclass such as SshConfigBulkNew the fields declared here are not in the array.
        Field[] declaredFields = this.getClass().getDeclaredFields();
        Intrinsics.checkNotNullExpressionValue(declaredFields, "this::class.java.declaredFields");

        // encrypt every String field that is marked for encryption
        for (Field it : declaredFields) {
            Intrinsics.checkNotNullExpressionValue(it, "it");
            timber.log.Timber.d("Field name: " + it.getName(), new Object[0]);
            // A field is processed only if its declared type is exactly String and isCryptable or
            // isCryptField returns true for the Field object.
            if ((SshConfigBaseKt.isCryptable((Object) it) || SshConfigBaseKt.isCryptField((Object) it))
                    && Intrinsics.areEqual((Object) it.getType(), String.class)) {
                try {
                    Object fieldValue = it.get(this);
                    // A value that is null or not a String is encrypted as the empty string.
                    String plainValue = !(fieldValue instanceof String) ? null : (String) fieldValue;
                    if (plainValue == null) {
                        plainValue = "";
                    }

                    it.set(this, encryptor.encrypt(plainValue));
                } catch (IllegalArgumentException e) {
                    timber.log.Timber.e(e);
                } catch (IllegalAccessException e) {
                    timber.log.Timber.e(e);
                }
            }
        }

        Intrinsics.checkNotNullExpressionValue(encryptedEnvironmentVariables, "encryptedEnvironmentVariables");
        this.environmentVariables = encryptedEnvironmentVariables;
    }
}
