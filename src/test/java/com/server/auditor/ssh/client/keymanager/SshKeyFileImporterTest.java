/*
 * Writes a freshly generated key of type KEY_TYPE_ED to a file and checks that importing it
 * returns a model labelled with the file's name and carrying both halves of the key. A plain text
 * file must instead make the import throw IOException. Each test writes its own file, so no state
 * passes between them.
 */
package com.server.auditor.ssh.client.keymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.SshKey;
import com.valmenex.termius.libtermius.wrappers.options.KeygenOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SshKeyFileImporterTest {
    /**
     * The rule makes a fresh folder for each test and deletes it afterwards, so the fixed file
     * names cannot clash between runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aKeyFileGivesAKeyNamedAfterItWithItsPublicKey() throws Exception {
        KeygenOptions options = new KeygenOptions();
        options.setKeyType(Keygen.IKeygenOptions.KEY_TYPE_ED);
        SshKey key = Keygen.generateSshKey(options);
        File file = folder.newFile("id_work");
        Files.write(file.toPath(), key.getPrivateKey().getBytes(StandardCharsets.UTF_8));

        SshKeyDBModel model = new SshKeyFileImporter().importKey(file.getPath());

        assertEquals("id_work", model.getLabel());
        assertEquals(key.getPrivateKey(), model.getPrivateKey());
        // Only the private key is written to disk, so a matching public key shows that the
        // importer derives it from the file's contents.
        assertEquals(key.getPublicKey(), model.getPublicKey());
    }

    @Test
    public void aFileWithoutAKeyIsRefused() throws Exception {
        File file = folder.newFile("notes.txt");
        Files.write(file.toPath(), "not a key".getBytes(StandardCharsets.UTF_8));

        assertThrows(IOException.class, () -> new SshKeyFileImporter().importKey(file.getPath()));
    }
}
