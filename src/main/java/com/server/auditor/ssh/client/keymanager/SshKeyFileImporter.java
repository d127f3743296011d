package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.SshKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a private key file into an unsaved key named after the file. The public key is worked out
 * from an unencrypted key; an encrypted one keeps an empty public key until its passphrase is given.
 */
public class SshKeyFileImporter {

    /**
     * Throws when the file can't be read or holds no private key.
     */
    public SshKeyDBModel importKey(String filename) throws IOException {
        File file = new File(filename);
        // The whole file is read as UTF-8 text; a missing or unreadable file throws IOException
        // here.
        String privateKey = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        String publicKey = "";
        // An encrypted key can't be opened without its passphrase, so its public key stays empty.
        if (!Keygen.checkPrivateKeyEncrypted(privateKey)) {
            // Used only to check the key and work out its public key; the file text is stored as
            // read.
            SshKey key = Keygen.resetPrivateKeyPassword(privateKey, null, null);
            if (key == null) {
                throw new IOException("No private key in " + file.getName());
            }
            publicKey = key.getPublicKey();
        }
        // The file name becomes the label, and the passphrase starts empty.
        return new SshKeyDBModel(file.getName(), "", privateKey, publicKey);
    }
}
