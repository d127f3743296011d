package com.server.auditor.ssh.client.keymanager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.export.SshKeyExporter;
import com.server.auditor.ssh.client.utils.dialogs.KeyExportToHostDialog;
import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.SshKey;
import com.valmenex.termius.libtermius.wrappers.options.KeygenOptions;

/**
 * Names and changes one SSH key before it is stored. The intent's action tells how the key is
 * stored ("import" or "new" post it, "edit" puts the key with the "idOfKeyOfDataBase" id); the key
 * comes in "ssh_key_extra", or a "new" one is generated here. Saving returns RESULT_OK with the
 * stored key in "extra_key". A stored key ("edit") is exported from here.
 */
public class SshKeyManagerChangeActivity extends AppCompatActivity {

    private EditText labelInput, passphraseInput, privateKeyInput, publicKeyInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_key_change_activity);
        labelInput = findViewById(R.id.key_name);
        passphraseInput = findViewById(R.id.editForPassPhrase);
        privateKeyInput = findViewById(R.id.editForPrivateKey);
        publicKeyInput = findViewById(R.id.editForPublicKey);
        SshKeyDBModel key = getIntent().getParcelableExtra("ssh_key_extra");
        // Only on first creation; after a restore the views keep what the user typed, which the
        // extra would overwrite.
        if (savedInstanceState == null && key != null) {
            labelInput.setText(key.getLabel());
            passphraseInput.setText(key.getPassphrase());
            privateKeyInput.setText(key.getPrivateKey());
            publicKeyInput.setText(key.getPublicKey());
        }
        // Saving uses the key captured here from the intent; it may be null for a key generated on
        // this screen.
        findViewById(R.id.save_key).setOnClickListener(v -> save(key));
        View generate = findViewById(R.id.generate);
        // Generating is offered only for a "new" key; imported and edited keys keep their own.
        generate.setVisibility("new".equals(getIntent().getAction()) ? View.VISIBLE : View.GONE);
        generate.setOnClickListener(v -> generate());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The export menu shows only for a key that is already stored.
        if ("edit".equals(getIntent().getAction())) getMenuInflater().inflate(R.menu.ssh_key_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read again from the intent; export receives null if the intent carries no key.
        SshKeyDBModel key = getIntent().getParcelableExtra("ssh_key_extra");
        if (item.getItemId() == R.id.export_to_file) {
            SshKeyExporter.exportKey(this, key);
        } else if (item.getItemId() == R.id.export_via_email) {
            SshKeyExporter.shareKey(this, key);
        } else if (item.getItemId() == R.id.export_to_host) {
            new KeyExportToHostDialog(this, key).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Makes a new RSA key, under the passphrase given and with the label as its comment.
     */
    private void generate() {
        KeygenOptions options = new KeygenOptions();
        options.setKeyType(Keygen.IKeygenOptions.KEY_TYPE_RSA);
        // 2048-bit RSA.
        options.setBits(2048);
        // The comment is the trimmed label, so surrounding spaces never reach the key.
        options.setComment(labelInput.getText().toString().trim());
        options.setPassword(passphraseInput.getText().toString());
        // An empty passphrase leaves the key unencrypted; any other passphrase encrypts it with
        // AES-256.
        if (!options.getPassword().isEmpty()) options.setEncoding(Keygen.IKeygenOptions.KEY_ENCODING_AES256);
        SshKey sshKey = Keygen.generateSshKey(options);
        privateKeyInput.setText(sshKey.getPrivateKey());
        publicKeyInput.setText(sshKey.getPublicKey());
    }

    /**
     * The label is required, an encrypted private key must open with the passphrase given, and a
     * key that can't be read is refused. A pasted private key without its public key gets it
     * worked out, as the key file importer does.
     */
    private void save(SshKeyDBModel key) {
        String label = labelInput.getText().toString().trim();
        String passphrase = passphraseInput.getText().toString();
        String privateKey = privateKeyInput.getText().toString();
        if (TextUtils.isEmpty(label)) {
            labelInput.setError(getString(R.string.required_field));
            return;
        }
        // An unencrypted key skips this check, so any passphrase typed alongside it is stored but
        // never tried.
        if (Keygen.checkPrivateKeyEncrypted(privateKey)
                && !Keygen.checkPrivateKeyEncryptedWithPassword(privateKey, passphrase)) {
            passphraseInput.setError(getString(R.string.key_wrong_passphrase));
            return;
        }
        String publicKey = publicKeyInput.getText().toString();
        // Opening the key with its passphrase (none if unencrypted) checks it can be read and
        // yields its public key; the private key is stored as typed.
        SshKey pair = Keygen.resetPrivateKeyPassword(privateKey,
                Keygen.checkPrivateKeyEncrypted(privateKey) ? passphrase : null, null);
        if (pair == null) {
            privateKeyInput.setError(getString(R.string.import_failed));
            return;
        }
        // A typed public key is kept as it is; only a blank one is filled in.
        if (publicKey.trim().isEmpty()) publicKey = pair.getPublicKey();
        // The id extra wins; else the passed key's id; else 0 for a key not yet stored.
        long keyId = getIntent().getLongExtra("idOfKeyOfDataBase", key != null ? key.getIdInDatabase() : 0L);
        // The action decides whether the key is posted as new or put under keyId.
        new SshKeyUpdateHelper().continueCreating(this, getIntent().getAction(), keyId, label,
                publicKey, privateKey, passphrase);
    }
}
