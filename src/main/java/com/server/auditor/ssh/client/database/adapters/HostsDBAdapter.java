/*
 * Reads saved hosts from the host_app view through a ContentResolver and turns each joined row
 * into a Host carrying its identity, SSH key, SSH, local and telnet settings, proxy, start-up
 * snippet and group. It also exposes plain HostDBModel lookups on the hosts table through the
 * inherited base adapter. Query methods build a selection, getItemsSearch wraps it in a status
 * filter, and associateCursorToList walks the cursor. That walk decrypts stored secrets with one
 * shared static cipher and folds rows that share a host id into a single Host. Proxy and group
 * lookups go through the AdapterRegistry singleton once per row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.crypto.DefaultCryptor;
import com.server.auditor.ssh.client.crypto.api.StringCipher;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.utils.ConnectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the hosts table to HostDBModel for the base adapter, and maps the host_app view to the
 * richer Host model for the app.
 */
public class HostsDBAdapter extends DbAdapterAbstract<HostDBModel> {

    /**
     * Returned by getTable, so the inherited item and count queries run against this table.
     */
    public static String TABLE = "hosts";
    /**
     * View name passed to getViewContentUri by getItemsSearch and getApplicationModel.
     */
    public static String APP_VIEW = "host_app";
    /**
     * One cipher instance shared by every adapter; it decrypts the identity password, private key
     * and passphrase columns of each row.
     */
    private final static StringCipher sCryptor = new DefaultCryptor();

    public HostsDBAdapter(ContentResolver pContentResolver) {
        super(pContentResolver);
    }

    /**
     * Builds Hosts from a joined cursor, where one host may span several rows, and closes the
     * cursor before returning. A null cursor gives an empty list.
     */
    private List<Host> associateCursorToList(Cursor cursor) {
        List<Host> items = new ArrayList<>();
        if(cursor == null) {
            return items;
        }

        // Column indices are resolved once before the loop and reused for every row; a column the
        // view lacks gives -1 here.
        int nIdColumn = cursor.getColumnIndex("_id");
        int nAddressColumn = cursor.getColumnIndex("address");
        int nTitleColumn = cursor.getColumnIndex("title");
        int nHostOsColumn = cursor.getColumnIndex("host_os");
        int nIconColumn = cursor.getColumnIndex("icon");
        int nFontSizeSshColumn = cursor.getColumnIndex("ssh_config_font_size");
        int nFontSizeLocColumn = cursor.getColumnIndex("local_config_font_size");
        int nFontSizeTelnetColumn = cursor.getColumnIndex("telnet_config_font_size");
        int nBackspaceTypeColumn = cursor.getColumnIndex("backspace_type");
        int nSshPortColumn = cursor.getColumnIndex("ssh_port");
        int nTelnetPortColumn = cursor.getColumnIndex("telnet_port");
        int nStrictCheckKeyColumn = cursor.getColumnIndex("strict_check_host_key");
        int nUseSshKeyColumn = cursor.getColumnIndex("use_ssh_key");
        int nIsUseMoshColumn = cursor.getColumnIndex("is_use_mosh");
        int nIsUseAgentForwardingColumn = cursor.getColumnIndex("is_use_agent_forwarding");
        int nMoshCommandColumn = cursor.getColumnIndex("mosh_server_command");
        int nIsForwardPortColumn = cursor.getColumnIndex("is_forward_port");
        int nSshEnvVarColumn = cursor.getColumnIndex("ssh_env_variables");
        int nSshIsCursorBlinkColumn = cursor.getColumnIndex("ssh_is_cursor_blink");
        int nTelnetIsCursorBlinkColumn = cursor.getColumnIndex("telnet_is_cursor_blink");
        int nTimeoutColumn = cursor.getColumnIndex("timeout");
        int nKeepAliveColumn = cursor.getColumnIndex("keep_alive_packages");
        int nSshConfigColorSchemeColumn = cursor.getColumnIndex("ssh_color_scheme");
        int nLocalConfigColorSchemeColumn = cursor.getColumnIndex("local_color_scheme");
        int nTelnetConfigColorSchemeColumn = cursor.getColumnIndex("telnet_color_scheme");
        int nSshCharsetColumn = cursor.getColumnIndex("ssh_charset");
        int nLocalCharsetColumn = cursor.getColumnIndex("local_charset");
        int nTelnetCharsetColumn = cursor.getColumnIndex("telnet_charset");
        int nPrivateKeyColumn = cursor.getColumnIndex("privateKey");
        int nPassPhraseKeyColumn = cursor.getColumnIndex("passPhrase");
        int nSshConfigIdColumn = cursor.getColumnIndex("ssh_config_id");
        int nLocalConfigIdColumn = cursor.getColumnIndex("local_config_id");
        int nTelnetConfigIdColumn = cursor.getColumnIndex("telnet_config_id");
        int nProxyIdColumn = cursor.getColumnIndex("proxy_id");
        int nSshIdentityIdColumn = cursor.getColumnIndex("ssh_identity_id");
        int nTelnetIdentityIdColumn = cursor.getColumnIndex("telnet_identity_id");
        int nIdentityIdColumn = cursor.getColumnIndex("identity_id");
        int nIdentityTitleColumn = cursor.getColumnIndex("identity_title");
        int nIdentityUserNameColumn = cursor.getColumnIndex("username");
        int nIdentityPasswordColumn = cursor.getColumnIndex("password");
        int nIdentityVisibleColumn = cursor.getColumnIndex("identity_is_visible");
        int nSshKeyIdColumn = cursor.getColumnIndex("ssh_key_id");
        int nSshKeyTitleColumn = cursor.getColumnIndex("ssh_key_title");
        int nGroupIdColumn = cursor.getColumnIndex("group_id");
        int nRecentConnectionDateColumn = cursor.getColumnIndex("recent_connection_date");
        int nInteractionDateColumn = cursor.getColumnIndex("interaction_date");
        int nUseCounterColumn = cursor.getColumnIndex("use_counter");
        int nSnippetIdColumn = cursor.getColumnIndex("ssh_snippet_id");
        int nLocalSnippetIdColumn = cursor.getColumnIndex("local_snippet_id");
        int nStartUpSnippetTitleColumn = cursor.getColumnIndex("start_up_snippet_title");
        int nStartUpSnippetExpressionColumn = cursor.getColumnIndex("start_up_snippet_expression");
        int nLocalShellPathColumn = cursor.getColumnIndex("local_shell_path");
        int nLocalShellArgcColumn = cursor.getColumnIndex("local_shell_argc");
        int nIsSharedColumn = cursor.getColumnIndex("is_shared");
        // An empty cursor skips the loop, so the result is an empty list and the cursor is still
        // closed below.
        if (cursor.moveToFirst()) {
            do {
                String title = cursor.getString(nTitleColumn);
                String address = cursor.getString(nAddressColumn);
                String iconResId = cursor.getString(nIconColumn);
                String hostOs = cursor.getString(nHostOsColumn);

                // Stays null when the column is null, so the Host can tell an unset backspace
                // choice from an explicit false.
                Boolean isUseBackspace = null;
                if (!cursor.isNull(nBackspaceTypeColumn)) {
                    isUseBackspace = cursor.getInt(nBackspaceTypeColumn) == 1;
                }
                long id = cursor.getLong(nIdColumn);
                Long groupId = cursor.getLong(nGroupIdColumn);
                String recentConnectionDate = cursor.getString(nRecentConnectionDateColumn);
                String interactionDate = cursor.getString(nInteractionDateColumn);
                int useCounter = cursor.getInt(nUseCounterColumn);

                // Identity fields are read on every row, whether or not a protocol config later
                // uses them.
                long idIdentity = cursor.getLong(nIdentityIdColumn);
                String identityTitle = cursor.getString(nIdentityTitleColumn);
                String identityUserName = cursor.getString(nIdentityUserNameColumn);
                String encryptIdentityPassword = cursor.getString(nIdentityPasswordColumn);
                // Stored passwords are encrypted, so each one is decrypted before it goes into the
                // Identity.
                String identityPassword = sCryptor.decrypt(ConnectionUtils.nullToEmpty(encryptIdentityPassword));
                boolean isVisible = cursor.getInt(nIdentityVisibleColumn) == 1;
                SshKeyDBModel sshKeyDBModel = null;

                // A key model is only built when the row names an SSH key; otherwise the Identity
                // gets a null key.
                if (!cursor.isNull(nSshKeyIdColumn)) {
                    String encryptSshKeyPrivate = cursor.getString(nPrivateKeyColumn);
                    String sshKeyPrivate = sCryptor.decrypt(ConnectionUtils.nullToEmpty(encryptSshKeyPrivate));

                    String encryptSshKeyPassPhrase = cursor.getString(nPassPhraseKeyColumn);
                    String sshKeyPassPhrase = sCryptor.decrypt(ConnectionUtils.nullToEmpty(encryptSshKeyPassPhrase));

                    String sshKeyTitle = cursor.getString(nSshKeyTitleColumn);

                    // If the constructor throws, the key stays null. If setIdInDatabase throws,
                    // the model is kept without its database id. Either way the exception is
                    // logged and the row goes on.
                    try {
                        sshKeyDBModel = new SshKeyDBModel(sshKeyTitle, sshKeyPassPhrase, sshKeyPrivate, "");
                        sshKeyDBModel.setIdInDatabase(cursor.getLong(nSshKeyIdColumn));
                    } catch (NullPointerException e) {
                        Crashlytics.logException(e);
                    }
                }

                Identity identity = new Identity(identityTitle, identityUserName, identityPassword, sshKeyDBModel, idIdentity, isVisible);

                SshProperties sshConfig = null;
                boolean isIdentitySsh = false;
                // SSH settings exist only when the row has an ssh_config_id; otherwise sshConfig
                // stays null and isIdentitySsh stays false.
                if (!cursor.isNull(nSshConfigIdColumn)) {
                    Integer port = cursor.getInt(nSshPortColumn);
                    int strictCheckServerKey = cursor.getInt(nStrictCheckKeyColumn);
                    int useSshKey = cursor.getInt(nUseSshKeyColumn);
                    int forwardSshPort = cursor.getInt(nIsForwardPortColumn);
                    int sshIsCursorBlinkColumn = cursor.getInt(nSshIsCursorBlinkColumn);
                    int timeout = cursor.getInt(nTimeoutColumn);
                    int keepAlive = cursor.getInt(nKeepAliveColumn);
                    boolean isMosh = cursor.getInt(nIsUseMoshColumn) == 1;
                    boolean isUseAgentForwarding = cursor.getInt(nIsUseAgentForwardingColumn) == 1;
                    String moshCommand = cursor.getString(nMoshCommandColumn);
                    String sshColorSchemeName = cursor.getString(nSshConfigColorSchemeColumn);
                    String sshCharset = cursor.getString(nSshCharsetColumn);

                    Proxy proxy = null;
                    if (!cursor.isNull(nProxyIdColumn)) {
                        long proxyId = cursor.getLong(nProxyIdColumn);
                        // One proxy lookup per row; an id with no stored proxy leaves proxy null.
                        ProxyDBModel proxyDBModel = AdapterRegistry.getInstance().getProxyDBAdapter().getItemByLocalId(proxyId);
                        if (proxyDBModel != null){
                            proxy = new Proxy(proxyDBModel);
                        }
                    }

                    long configSshId = cursor.getLong(nSshConfigIdColumn);
                    Identity sshIdentity = null;
                    // The row's identity is attached only if it is the one the SSH config points
                    // to. For example, identity_id 7 with ssh_identity_id 7 sets it and marks the
                    // row as SSH-identity; ssh_identity_id 9 leaves the config without an
                    // identity.
                    if (!cursor.isNull(nSshIdentityIdColumn) && idIdentity == cursor.getLong(nSshIdentityIdColumn)) {
                        isIdentitySsh = true;
                        sshIdentity = identity;
                    }

                    SnippetItem snippetItem = null;
                    // A start-up snippet needs both an id and an expression; the title is optional
                    // and stays null when absent.
                    if (!cursor.isNull(nSnippetIdColumn) && !cursor.isNull(nStartUpSnippetExpressionColumn)) {
                        long snippetId = cursor.getLong(nSnippetIdColumn);
                        String snippetTitle = null;
                        String snippetExpression = cursor.getString(nStartUpSnippetExpressionColumn);
                        if (!cursor.isNull(nStartUpSnippetTitleColumn))
                            snippetTitle = cursor.getString(nStartUpSnippetTitleColumn);
                        snippetItem = new SnippetItem(snippetTitle, snippetExpression, snippetId);
                    }

                    String sshEnvTmp = null;
                    if (!cursor.isNull(nSshEnvVarColumn))
                        sshEnvTmp = cursor.getString(nSshEnvVarColumn);

                    sshConfig = new SshProperties(port, sshColorSchemeName, null, sshCharset, sshIdentity, configSshId, snippetItem, proxy, isMosh, moshCommand, sshEnvTmp, isUseAgentForwarding);
                }

                LocalProperties localConfig = null;
                if (!cursor.isNull(nLocalConfigIdColumn)) {
                    String localConfigColorSchemeName = cursor.getString(nLocalConfigColorSchemeColumn);
                    String localCharset = cursor.getString(nLocalCharsetColumn);
                    String localShellPath = cursor.getString(nLocalShellPathColumn);
                    String localShellArgc = cursor.getString(nLocalShellArgcColumn);
                    long configLocalId = cursor.getLong(nLocalConfigIdColumn);

                    SnippetItem snippetItem = null;
                    // The local snippet reads the same title and expression columns as the SSH
                    // one, but is keyed by local_snippet_id.
                    if (!cursor.isNull(nLocalSnippetIdColumn) && !cursor.isNull(nStartUpSnippetExpressionColumn)) {
                        long snippetId = cursor.getLong(nLocalSnippetIdColumn);
                        String snippetTitle = null;
                        String snippetExpression = cursor.getString(nStartUpSnippetExpressionColumn);
                        if (!cursor.isNull(nStartUpSnippetTitleColumn))
                            snippetTitle = cursor.getString(nStartUpSnippetTitleColumn);
                        snippetItem = new SnippetItem(snippetTitle, snippetExpression, snippetId);
                    }
                    localConfig = new LocalProperties(configLocalId, localConfigColorSchemeName, null, localCharset, snippetItem, localShellPath, localShellArgc);
                }

                TelnetProperties telnetConfig = null;
                boolean isIdentityTelnet = false;
                // Telnet settings exist only when the row has a telnet_config_id; the identity
                // match below follows the same rule as for SSH.
                if (!cursor.isNull(nTelnetConfigIdColumn)) {
                    long configTelnetId = cursor.getLong(nTelnetConfigIdColumn);
                    String telnetConfigColorSchemeName = cursor.getString(nTelnetConfigColorSchemeColumn);
                    String telnetCharset = cursor.getString(nTelnetCharsetColumn);
                    int telnetIsCursorBlinkColumn = cursor.getInt(nTelnetIsCursorBlinkColumn);
                    Integer telnetPort = cursor.getInt(nTelnetPortColumn);

                    Identity identityTelnet = null;
                    if (!cursor.isNull(nTelnetIdentityIdColumn) && idIdentity == cursor.getLong(nTelnetIdentityIdColumn)) {
                        isIdentityTelnet = true;
                        identityTelnet = identity;
                    }

                    telnetConfig = new TelnetProperties(configTelnetId, telnetConfigColorSchemeName, null, telnetCharset, telnetPort, identityTelnet);
                }

                // The group is looked up again for every row, including rows that are later merged
                // into an existing host.
                GroupDBModel group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);

                try {
                    // A host may appear in several rows (one per joined identity); merge them into one entry.
                    boolean isExist = false;
                    // Linear scan over hosts built so far, so a cursor of n hosts costs about n
                    // squared comparisons.
                    for (Host host : items) {
                        if (host.getId() == id) {
                            isExist = true;

                            // Telnet wins when the row matches both protocols. For example, a
                            // second row for host 5 whose identity matches telnet_identity_id
                            // replaces that host's telnet config, and its SSH config is left as it
                            // was. The local config, group and other fields from later rows are
                            // dropped.
                            if (isIdentityTelnet)
                                host.setConfig(ConnectionType.telnet, telnetConfig);
                            else if (isIdentitySsh)
                                host.setConfig(ConnectionType.ssh, sshConfig);
                        }
                    }

                    if (!isExist) {
                        Host item = new Host(address, title, sshConfig, telnetConfig, localConfig, group, hostOs, id, recentConnectionDate, interactionDate, useCounter, isUseBackspace);
                        // The shared flag is only set when the column is non-null, so a null
                        // leaves the Host default in place.
                        if (!cursor.isNull(nIsSharedColumn))
                            item.setShared(cursor.getInt(nIsSharedColumn) == 1);
                        items.add(item);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } while (cursor.moveToNext());
        }
        // The cursor is consumed and closed here, so callers must not read from it afterwards.
        cursor.close();
        return items;
    }

    private List<Host> getItemsSearch(String where, String[] args) {
        Uri uri = getViewContentUri(APP_VIEW);
        where = String.format("%s!=%s and (%s)", "status", Integer.valueOf(2), where);
        Cursor cursor = mContentResolver.query(uri, null, where, args, null);
        List<Host> result = associateCursorToList(cursor);
        if (cursor != null)
            cursor.close();
        return result;
    }

    public Host getApplicationModel(long id) {
        Uri uri = getViewContentUri(APP_VIEW);
        // Appending the id targets a single host in the view; several rows may still come back for
        // it and are merged into one Host.
        uri = ContentUris.withAppendedId(uri, id);
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);
        if (cursor == null)
            return null;
        List<Host> result = associateCursorToList(cursor);
        cursor.close();
        // The first merged Host is returned, or null when no row matched.
        return result.isEmpty() ? null : result.get(0);
    }

    public int getItemsCountWhichNotDeleted(long group_id) {
        // The group id and status are formatted straight into the clause; for group 3 it becomes
        // "group_id=3 and status!=2".
        String where = String.format("%s=%s and %s!=%s",
                "group_id", group_id,
                "status", Integer.valueOf(2));
        return getItemCount(where);
    }

    public List<Host> getItemsForBaseAdapter() {
        // "1" is an always-true clause, so this returns every host whose status is not 2.
        return getItemsSearch("1", null);
    }

    public List<HostDBModel> getItemsListByGroupId(long group_id) {
        // Unlike the count method above, this adds no status filter and returns raw table models
        // for the group.
        String where = String.format("%s=%s", "group_id", group_id);
        return getItemList(where);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public HostDBModel createItemFromCursor(Cursor pCursor) {
        // Builds the plain table model from the cursor's current row.
        return new HostDBModel(pCursor);
    }

    @Override
    public HostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // Builds the model together with its external references, using the HostDBModel factory
        // for the current row.
        return HostDBModel.getHostDBModelWithExternalReferences(cursor);
    }
}
