/*
 * Keeps one lazily built instance of each local database adapter, each sync API adapter and each
 * bulk sync adapter, plus a few app-wide values, behind a single process-wide object. Every
 * database adapter is built over the same ContentResolver, which comes from the application
 * context. Each API or bulk adapter gets its database adapter by calling the matching database
 * getter, so the plain and bulk sync adapters for one kind of record share one database adapter
 * object. Every getter builds its object on the first call, stores it in a field and returns that
 * stored object on later calls. The class also creates and persists a device token, reads the
 * app's version name, and keeps a known_hosts cache file and a list of entries built from the
 * known-hosts table.
 */
package com.server.auditor.ssh.client.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LocalConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.ChainHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HistoryApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostBulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.KnownHostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PortKnockingApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.ProxyApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetHostBulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshConfigApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostBulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TelnetConfigApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulkRemote;
import com.server.auditor.ssh.client.utils.sync.SyncTaskManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * All adapter and value fields start as null and are filled only by their getters; no shown code
 * sets them back to null, so each object lives as long as the singleton.
 */
public class AdapterRegistry {

    /**
     * Holds the single instance handed out by getInstance; volatile makes the stored reference
     * visible to other threads once it is written.
     */
    private static volatile AdapterRegistry INSTANCE;

    /**
     * Captured once, when the singleton is constructed, and used by every getter that needs a
     * Context, including the ContentResolver, Resources, package lookups and the cache directory.
     */
    private final Context context = TermiusApplication.getTermiusAppContext();

    private Resources resources;
    private LocalConfigDBAdapter localConfigDBAdapter;
    private IdentityDBAdapter identityDBAdapter;
    private CompletionDBAdapter completionDBAdapter;
    private TelnetConfigDBAdapter telnetConfigDBAdapter;
    private SshKeyDBAdapter sshKeyDBAdapter;
    private PortKnockingDBAdapter portKnockingDBAdapter;
    private GroupDBAdapter groupDBAdapter;
    private SnippetDBAdapter snippetDBAdapter;
    private ProxyDBAdapter proxyDBAdapter;
    private KnownHostsDBAdapter knownHostsDBAdapter;
    private TagDBAdapter tagDBAdapter;
    private TagHostDBAdapter tagHostDBAdapter;
    private ChainHostsDBAdapter chainHostsDBAdapter;
    private SshConfigDBAdapter sshConfigDBAdapter;
    private SnippetHostDBAdapter snippetHostDBAdapter;
    private HostsDBAdapter hostsDBAdapter;
    private LastConnectionDBAdapter lastConnectionDBAdapter;
    private LastConnectionCacheDBAdapter lastConnectionCacheDBAdapter;
    private PFRulesDBAdapter pfRulesDBAdapter;
    private KnownHostsApiAdapter knownHostsApiAdapter;
    private ProxyApiAdapter proxyApiAdapter;
    private SyncServiceHelper syncServiceHelper;
    private SshKeyApiAdapter sshKeyApiAdapter;
    private SnippetApiAdapter snippetApiAdapter;
    private PortKnockingApiAdapter portKnockingApiAdapter;
    private GroupApiAdapter groupApiAdapter;
    private TagHostApiAdapter tagHostApiAdapter;
    private TagApiAdapter tagApiAdapter;
    private SshConfigApiAdapter sshConfigApiAdapter;
    private TelnetConfigApiAdapter telnetConfigApiAdapter;
    private IdentityApiAdapter identityApiAdapter;
    private HistoryApiAdapter historyApiAdapter;
    private PFApiAdapter pfApiAdapter;
    private SnippetHostApiAdapter snippetHostApiAdapter;
    private HostsApiAdapter hostsApiAdapter;
    private ChainHostApiAdapter chainHostApiAdapter;
    private SyncTaskManager syncTaskManager;
    private BulkApiAdapter<SshKeyBulk, SshKeyDBModel> sshKeyBulkApiAdapter;
    private BulkApiAdapter<KnownHostBulk, KnownHostsDBModel> knownHostBulkApiAdapter;
    private BulkApiAdapter<ProxyBulk, ProxyDBModel> proxyBulkApiAdapter;
    private BulkApiAdapter<TagHostBulk, TagHostDBModel> tagHostBulkApiAdapter;
    private BulkApiAdapter<RuleBulk, RuleDBModel> ruleBulkApiAdapter;
    private BulkApiAdapter<IdentityBulk, IdentityDBModel> identityBulkApiAdapter;
    private BulkApiAdapter<SnippetBulk, SnippetDBModel> snippetBulkApiAdapter;
    private BulkApiAdapter<SnippetHostBulk, SnippetHostDBModel> snippetHostBulkApiAdapter;
    private BulkApiAdapter<Tag, TagDBModel> tagBulkApiAdapter;
    private BulkApiAdapter<GroupBulk, GroupDBModel> groupBulkApiAdapter;
    private BulkApiAdapter<TelnetConfigBulk, TelnetRemoteConfigDBModel> telnetConfigBulkApiAdapter;
    private BulkApiAdapter<ChainHostBulk, ChainHostsDBModel> chainHostBulkApiAdapter;
    private BulkApiAdapter<PortKnockingBulk, PortKnockingDBModel> portKnockingBulkApiAdapter;
    private BulkApiAdapter<SshConfigBulk, SshRemoteConfigDBModel> sshConfigBulkApiAdapter;
    private HostBulkApiAdapter hostBulkApiAdapter;
    private ContentResolver contentResolver;
    private ShortcutsTrainDBAdapter shortcutsTrainDBAdapter;

    /**
     * Cached result of getVersionName, so the package manager is asked only once per process.
     */
    private String versionName;
    /**
     * Cached device token, so secure storage is read at most once per process unless the read
     * comes back empty.
     */
    private String deviceToken;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private AdapterRegistry() {}

    /**
     * Builds the registry on the first call that finds INSTANCE null, and returns that same object
     * on every later call.
     */
    public static AdapterRegistry getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdapterRegistry();
        }
        return INSTANCE;
    }

    /**
     * Wraps the shared port-knocking database adapter; calling this first also builds that
     * database adapter if it does not exist yet.
     */
    public PortKnockingApiAdapter getPortKnockingApiAdapter() {
        if (portKnockingApiAdapter == null) {
            portKnockingApiAdapter = new PortKnockingApiAdapter(getPortKnockingDBAdapter());
        }
        return portKnockingApiAdapter;
    }

    /**
     * Pairs the shared port-knocking database adapter with the local and remote bulk creators,
     * which the generic BulkApiAdapter uses to build bulk objects of each kind.
     */
    public BulkApiAdapter<PortKnockingBulk, PortKnockingDBModel> getPortKnockingBulkApiAdapter() {
        if (portKnockingBulkApiAdapter == null) {
            portKnockingBulkApiAdapter = new BulkApiAdapter<>(
                    getPortKnockingDBAdapter(),
                    PortKnockingBulkLocal.BULK_CREATOR,
                    PortKnockingBulkRemote.BULK_CREATOR
            );
        }
        return portKnockingBulkApiAdapter;
    }

    /**
     * Built over the shared ContentResolver, like every other database adapter here.
     */
    public PortKnockingDBAdapter getPortKnockingDBAdapter() {
        if (portKnockingDBAdapter == null) {
            portKnockingDBAdapter = new PortKnockingDBAdapter(getContentResolver());
        }
        return portKnockingDBAdapter;
    }

    /**
     * Shares its proxy database adapter with getProxyBulkApiAdapter, so both see the same adapter
     * object.
     */
    public ProxyApiAdapter getProxyApiAdapter() {
        if (proxyApiAdapter == null) {
            proxyApiAdapter = new ProxyApiAdapter(getProxyDBAdapter());
        }
        return proxyApiAdapter;
    }

    /**
     * Generic bulk adapter for proxies, built from the shared proxy database adapter and the proxy
     * local and remote bulk creators.
     */
    public BulkApiAdapter<ProxyBulk, ProxyDBModel> getProxyBulkApiAdapter() {
        if (proxyBulkApiAdapter == null) {
            proxyBulkApiAdapter = new BulkApiAdapter<>(
                    getProxyDBAdapter(),
                    ProxyBulkLocal.BULK_CREATOR,
                    ProxyBulkRemote.BULK_CREATOR
            );
        }
        return proxyBulkApiAdapter;
    }

    /**
     * Proxy database adapter over the shared ContentResolver; also reused by the proxy API and
     * bulk adapters.
     */
    public ProxyDBAdapter getProxyDBAdapter() {
        if (proxyDBAdapter == null) {
            proxyDBAdapter = new ProxyDBAdapter(getContentResolver());
        }
        return proxyDBAdapter;
    }

    /**
     * Takes Resources from the captured context on first use and returns the cached object
     * afterwards.
     */
    public Resources getResources() {
        if (resources == null) {
            resources = context.getResources();
        }
        return resources;
    }

    /**
     * Database adapter for shortcut training data, over the shared ContentResolver; no API or bulk
     * adapter is paired with it here.
     */
    public ShortcutsTrainDBAdapter getShortcutsTrainDBAdapter() {
        if (shortcutsTrainDBAdapter == null) {
            shortcutsTrainDBAdapter = new ShortcutsTrainDBAdapter(getContentResolver());
        }
        return shortcutsTrainDBAdapter;
    }

    /**
     * Wraps the shared snippet database adapter.
     */
    public SnippetApiAdapter getSnippetApiAdapter() {
        if (snippetApiAdapter == null) {
            snippetApiAdapter = new SnippetApiAdapter(getSnippetDBAdapter());
        }
        return snippetApiAdapter;
    }

    /**
     * Generic bulk adapter for snippets, using the same snippet database adapter as
     * getSnippetApiAdapter.
     */
    public BulkApiAdapter<SnippetBulk, SnippetDBModel> getSnippetBulkApiAdapter() {
        if (snippetBulkApiAdapter == null) {
            snippetBulkApiAdapter = new BulkApiAdapter<>(
                    getSnippetDBAdapter(),
                    SnippetBulkLocal.BULK_CREATOR,
                    SnippetBulkRemote.BULK_CREATOR
            );
        }
        return snippetBulkApiAdapter;
    }

    /**
     * Snippet database adapter over the shared ContentResolver.
     */
    public SnippetDBAdapter getSnippetDBAdapter() {
        if (snippetDBAdapter == null) {
            snippetDBAdapter = new SnippetDBAdapter(getContentResolver());
        }
        return snippetDBAdapter;
    }

    /**
     * Wraps the shared snippet-host database adapter.
     */
    public SnippetHostApiAdapter getSnippetHostApiAdapter() {
        if (snippetHostApiAdapter == null) {
            snippetHostApiAdapter = new SnippetHostApiAdapter(getSnippetHostDBAdapter());
        }
        return snippetHostApiAdapter;
    }

    /**
     * Returns a SnippetHostBulkApiAdapter through the generic BulkApiAdapter type. Unlike most
     * bulk adapters it also receives the hosts database adapter, so the first call builds that
     * adapter too if needed.
     */
    public BulkApiAdapter<SnippetHostBulk, SnippetHostDBModel> getSnippetHostBulkApiAdapter() {
        if (snippetHostBulkApiAdapter == null) {
            snippetHostBulkApiAdapter = new SnippetHostBulkApiAdapter(
                    getSnippetHostDBAdapter(),
                    getHostsDBAdapter(),
                    SnippetHostBulkLocal.BULK_CREATOR,
                    SnippetHostBulkRemote.BULK_CREATOR
            );
        }
        return snippetHostBulkApiAdapter;
    }

    /**
     * Snippet-host database adapter over the shared ContentResolver.
     */
    public SnippetHostDBAdapter getSnippetHostDBAdapter() {
        if (snippetHostDBAdapter == null) {
            snippetHostDBAdapter = new SnippetHostDBAdapter(getContentResolver());
        }
        return snippetHostDBAdapter;
    }

    /**
     * Wraps the shared SSH config database adapter.
     */
    public SshConfigApiAdapter getSshConfigApiAdapter() {
        if (sshConfigApiAdapter == null) {
            sshConfigApiAdapter = new SshConfigApiAdapter(getSshConfigDBAdapter());
        }
        return sshConfigApiAdapter;
    }

    /**
     * Generic bulk adapter whose database rows are SshRemoteConfigDBModel, built from the shared
     * SSH config database adapter.
     */
    public BulkApiAdapter<SshConfigBulk, SshRemoteConfigDBModel> getSshConfigBulkApiAdapter() {
        if (sshConfigBulkApiAdapter == null) {
            sshConfigBulkApiAdapter = new BulkApiAdapter<>(
                    getSshConfigDBAdapter(),
                    SshConfigBulkLocal.BULK_CREATOR,
                    SshConfigBulkRemote.BULK_CREATOR
            );
        }
        return sshConfigBulkApiAdapter;
    }

    /**
     * SSH config database adapter over the shared ContentResolver.
     */
    public SshConfigDBAdapter getSshConfigDBAdapter() {
        if (sshConfigDBAdapter == null) {
            sshConfigDBAdapter = new SshConfigDBAdapter(getContentResolver());
        }
        return sshConfigDBAdapter;
    }

    /**
     * Generic bulk adapter for identities, sharing the identity database adapter with
     * getIdentityApiAdapter.
     */
    public BulkApiAdapter<IdentityBulk, IdentityDBModel> getIdentityBulkApiAdapter() {
        if (identityBulkApiAdapter == null) {
            identityBulkApiAdapter = new BulkApiAdapter<>(
                    getIdentityDBAdapter(),
                    IdentityBulkLocal.BULK_CREATOR,
                    IdentityBulkRemote.BULK_CREATOR
            );
        }
        return identityBulkApiAdapter;
    }

    /**
     * Wraps the shared SSH key database adapter.
     */
    public SshKeyApiAdapter getSshKeyApiAdapter() {
        if (sshKeyApiAdapter == null) {
            sshKeyApiAdapter = new SshKeyApiAdapter(getSshKeyDBAdapter());
        }
        return sshKeyApiAdapter;
    }

    /**
     * Generic bulk adapter for SSH keys, built from the same SSH key database adapter as
     * getSshKeyApiAdapter.
     */
    public BulkApiAdapter<SshKeyBulk, SshKeyDBModel> getSshKeyBulkApiAdapter() {
        if (sshKeyBulkApiAdapter == null) {
            sshKeyBulkApiAdapter = new BulkApiAdapter<>(
                    getSshKeyDBAdapter(),
                    SshKeyBulkLocal.BULK_CREATOR,
                    SshKeyBulkRemote.BULK_CREATOR
            );
        }
        return sshKeyBulkApiAdapter;
    }

    /**
     * SSH key database adapter over the shared ContentResolver.
     */
    public SshKeyDBAdapter getSshKeyDBAdapter() {
        if (sshKeyDBAdapter == null) {
            sshKeyDBAdapter = new SshKeyDBAdapter(getContentResolver());
        }
        return sshKeyDBAdapter;
    }

    /**
     * Built from the captured context rather than from any adapter; the same helper is returned on
     * every later call.
     */
    public SyncServiceHelper getSyncServiceHelper() {
        if (syncServiceHelper == null) {
            syncServiceHelper = new SyncServiceHelper(context);
        }
        return syncServiceHelper;
    }

    /**
     * Wraps the shared tag database adapter.
     */
    public TagApiAdapter getTagApiAdapter() {
        if (tagApiAdapter == null) {
            tagApiAdapter = new TagApiAdapter(getTagDBAdapter());
        }
        return tagApiAdapter;
    }

    /**
     * The bulk type here is Tag rather than a separate bulk class; it is still paired with the tag
     * local and remote bulk creators.
     */
    public BulkApiAdapter<Tag, TagDBModel> getTagBulkApiAdapter() {
        if (tagBulkApiAdapter == null) {
            tagBulkApiAdapter = new BulkApiAdapter<>(
                    getTagDBAdapter(),
                    TagBulkLocal.BULK_CREATOR,
                    TagBulkRemote.BULK_CREATOR
            );
        }
        return tagBulkApiAdapter;
    }

    /**
     * Tag database adapter over the shared ContentResolver.
     */
    public TagDBAdapter getTagDBAdapter() {
        if (tagDBAdapter == null) {
            tagDBAdapter = new TagDBAdapter(getContentResolver());
        }
        return tagDBAdapter;
    }

    /**
     * Wraps the shared tag-host database adapter.
     */
    public TagHostApiAdapter getTagHostApiAdapter() {
        if (tagHostApiAdapter == null) {
            tagHostApiAdapter = new TagHostApiAdapter(getTagHostDBAdapter());
        }
        return tagHostApiAdapter;
    }

    /**
     * The helper argument is used only when the manager is first built. Later calls return the
     * stored manager and ignore whatever helper they pass.
     */
    public SyncTaskManager getSyncManager(SyncServiceHelper syncServiceHelper) {
        if (syncTaskManager == null) {
            syncTaskManager =  new SyncTaskManager(syncServiceHelper);
        }
        return syncTaskManager;
    }

    /**
     * Returns a TagHostBulkApiAdapter through the generic type. Like the snippet-host bulk
     * adapter, it is given the hosts database adapter as well as its own.
     */
    public BulkApiAdapter<TagHostBulk, TagHostDBModel> getTagHostBulkApiAdapter() {
        if (tagHostBulkApiAdapter == null) {
            tagHostBulkApiAdapter = new TagHostBulkApiAdapter(
                    getTagHostDBAdapter(),
                    getHostsDBAdapter(),
                    TagHostBulkLocal.BULK_CREATOR,
                    TagHostBulkRemote.BULK_CREATOR
            );
        }
        return tagHostBulkApiAdapter;
    }

    /**
     * Generic bulk adapter for chain hosts, sharing the chain-hosts database adapter with
     * getChainHostApiAdapter.
     */
    public BulkApiAdapter<ChainHostBulk, ChainHostsDBModel> getChainHostBulkApiAdapter() {
        if (chainHostBulkApiAdapter == null) {
            chainHostBulkApiAdapter = new BulkApiAdapter<>(
                    getChainHostsDBAdapter(),
                    ChainHostBulkLocal.BULK_CREATOR,
                    ChainHostBulkRemote.BULK_CREATOR
            );
        }
        return chainHostBulkApiAdapter;
    }

    /**
     * Tag-host database adapter over the shared ContentResolver.
     */
    public TagHostDBAdapter getTagHostDBAdapter() {
        if (tagHostDBAdapter == null) {
            tagHostDBAdapter = new TagHostDBAdapter(getContentResolver());
        }
        return tagHostDBAdapter;
    }

    /**
     * Chain-hosts database adapter over the shared ContentResolver.
     */
    public ChainHostsDBAdapter getChainHostsDBAdapter() {
        if (chainHostsDBAdapter == null) {
            chainHostsDBAdapter = new ChainHostsDBAdapter(getContentResolver());
        }
        return chainHostsDBAdapter;
    }

    /**
     * Wraps the shared telnet config database adapter.
     */
    public TelnetConfigApiAdapter getTelnetConfigApiAdapter() {
        if (telnetConfigApiAdapter == null) {
            telnetConfigApiAdapter = new TelnetConfigApiAdapter(getTelnetConfigDBAdapter());
        }
        return telnetConfigApiAdapter;
    }

    /**
     * Generic bulk adapter whose database rows are TelnetRemoteConfigDBModel, built from the
     * shared telnet config database adapter.
     */
    public BulkApiAdapter<TelnetConfigBulk, TelnetRemoteConfigDBModel> getTelnetConfigBulkApiAdapter() {
        if (telnetConfigBulkApiAdapter == null) {
            telnetConfigBulkApiAdapter = new BulkApiAdapter<>(
                    getTelnetConfigDBAdapter(),
                    TelnetConfigBulkLocal.BULK_CREATOR,
                    TelnetConfigBulkRemote.BULK_CREATOR
            );
        }
        return telnetConfigBulkApiAdapter;
    }

    /**
     * Completion database adapter over the shared ContentResolver; no sync adapter is paired with
     * it here.
     */
    public CompletionDBAdapter getCompletionDBAdapter() {
        if (completionDBAdapter == null) {
            completionDBAdapter = new CompletionDBAdapter(getContentResolver());
        }
        return completionDBAdapter;
    }

    /**
     * Every database adapter getter calls this, so all of them are handed the same ContentResolver
     * object taken from the captured context.
     */
    public ContentResolver getContentResolver() {
        if (contentResolver == null) {
            contentResolver = context.getContentResolver();
        }
        return contentResolver;
    }

    /**
     * Telnet config database adapter over the shared ContentResolver.
     */
    public TelnetConfigDBAdapter getTelnetConfigDBAdapter() {
        if (telnetConfigDBAdapter == null) {
            telnetConfigDBAdapter = new TelnetConfigDBAdapter(getContentResolver());
        }
        return telnetConfigDBAdapter;
    }

    // Reads the stored token; on first use a random one is generated and stored.
    public String getDeviceToken() {
        // Storage is read only while the field is null. The value is looked up in secure storage
        // under a fixed key, with an empty byte array as the default, and the bytes are decoded as
        // UTF-8.
        if (deviceToken == null) {
            deviceToken = new String(TermiusStorage.getInstance().getSecureStorage().get("6170695F6465766963655F746F6B656E", new byte[0]), kotlin.text.Charsets.UTF_8);
            // An empty result is treated as no token stored. A random UUID is generated instead,
            // in its 36-character hyphenated text form.
            if (deviceToken.equals("")) {
                deviceToken = UUID.randomUUID().toString();
                // The new token is written back under the same key as UTF-8 bytes, so a later
                // process reads it rather than generating a new one. The read and the write must
                // keep using the same key.
                TermiusStorage.getInstance().getSecureStorage().put("6170695F6465766963655F746F6B656E", deviceToken.getBytes(kotlin.text.Charsets.UTF_8));
            }
        }
        return deviceToken;
    }

    /**
     * Looks up this app's own package with flags 0 and keeps its versionName in the field, so the
     * lookup runs only once.
     */
    public String getVersionName() {
        if (versionName == null) {
            PackageInfo packageInfo = null;
            try {
                // A NameNotFoundException is caught and its stack trace printed.
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    /**
     * Wraps the shared group database adapter.
     */
    public GroupApiAdapter getGroupApiAdapter() {
        if (groupApiAdapter == null) {
            groupApiAdapter = new GroupApiAdapter(getGroupDBAdapter());
        }
        return groupApiAdapter;
    }

    /**
     * Generic bulk adapter for groups, sharing the group database adapter with getGroupApiAdapter.
     */
    public BulkApiAdapter<GroupBulk,GroupDBModel> getGroupBulkApiAdapter() {
        if (groupBulkApiAdapter == null) {
            groupBulkApiAdapter = new BulkApiAdapter<>(
                    getGroupDBAdapter(),
                    GroupBulkLocal.BULK_CREATOR,
                    GroupBulkRemote.BULK_CREATOR
            );
        }
        return groupBulkApiAdapter;
    }

    /**
     * Group database adapter over the shared ContentResolver.
     */
    public GroupDBAdapter getGroupDBAdapter() {
        if (groupDBAdapter == null) {
            groupDBAdapter = new GroupDBAdapter(getContentResolver());
        }
        return groupDBAdapter;
    }

    /**
     * Built from two database adapters, the last-connection cache adapter first and then the
     * last-connection adapter. The first call builds either one that does not exist yet.
     */
    public HistoryApiAdapter getHistoryApiAdapter() {
        if (historyApiAdapter == null) {
            historyApiAdapter = new HistoryApiAdapter(getLastConnectionCacheDBAdapter(), getLastConnectionDBAdapter());
        }
        return historyApiAdapter;
    }

    /**
     * Returns a HostBulkApiAdapter through the generic type, built from the shared hosts database
     * adapter and the host local and remote bulk creators.
     */
    public BulkApiAdapter<HostBulk, HostDBModel> getHostBulkApiAdapter() {
        if (hostBulkApiAdapter == null) {
            hostBulkApiAdapter = new HostBulkApiAdapter(
                    getHostsDBAdapter(),
                    HostBulkLocal.BULK_CREATOR,
                    HostBulkRemote.BULK_CREATOR
            );
        }
        return hostBulkApiAdapter;
    }

    /**
     * Hosts database adapter over the shared ContentResolver. Besides the hosts API and bulk
     * adapters, the snippet-host and tag-host bulk adapters also use it.
     */
    public HostsDBAdapter getHostsDBAdapter() {
        if (hostsDBAdapter == null) {
            hostsDBAdapter = new HostsDBAdapter(getContentResolver());
        }
        return hostsDBAdapter;
    }

    /**
     * Wraps the shared hosts database adapter.
     */
    public HostsApiAdapter getHostsApiAdapter() {
        if (hostsApiAdapter == null) {
            hostsApiAdapter = new HostsApiAdapter(getHostsDBAdapter());
        }
        return hostsApiAdapter;
    }

    /**
     * Wraps the shared identity database adapter.
     */
    public IdentityApiAdapter getIdentityApiAdapter() {
        if (identityApiAdapter == null) {
            identityApiAdapter = new IdentityApiAdapter(getIdentityDBAdapter());
        }
        return identityApiAdapter;
    }

    /**
     * Identity database adapter over the shared ContentResolver.
     */
    public IdentityDBAdapter getIdentityDBAdapter() {
        if (identityDBAdapter == null) {
            identityDBAdapter = new IdentityDBAdapter(getContentResolver());
        }
        return identityDBAdapter;
    }

    /**
     * Wraps the shared known-hosts database adapter.
     */
    public KnownHostsApiAdapter getKnownHostsApiAdapter() {
        if (knownHostsApiAdapter == null) {
            knownHostsApiAdapter = new KnownHostsApiAdapter(getKnownHostsDBAdapter());
        }
        return knownHostsApiAdapter;
    }

    /**
     * Generic bulk adapter for known hosts, sharing the known-hosts database adapter with
     * getKnownHostsApiAdapter and getKnownHostEntries.
     */
    public BulkApiAdapter<KnownHostBulk, KnownHostsDBModel> getKnownHostBulkApiAdapter() {
        if (knownHostBulkApiAdapter == null) {
            knownHostBulkApiAdapter = new BulkApiAdapter<>(
                    getKnownHostsDBAdapter(),
                    KnownHostBulkLocal.BULK_CREATOR,
                    KnownHostBulkRemote.BULK_CREATOR
            );
        }
        return knownHostBulkApiAdapter;
    }

    /**
     * Known-hosts database adapter over the shared ContentResolver.
     */
    public KnownHostsDBAdapter getKnownHostsDBAdapter() {
        if (knownHostsDBAdapter == null) {
            knownHostsDBAdapter = new KnownHostsDBAdapter(getContentResolver());
        }
        return knownHostsDBAdapter;
    }

    /**
     * Not cached: a new File object is built on each call. The file is created empty only if it
     * does not exist. An IOException from creation is printed, and the File is returned whether or
     * not creation succeeded.
     */
    public File getKnownHostsFile() {
        File cacheDir = context.getCacheDir();
        final File knownHostsFile = new File(cacheDir + "known_hosts.txt");
        if (!knownHostsFile.exists()) {
            try {
                knownHostsFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return knownHostsFile;
    }

    /**
     * Static, but it works through the singleton to find the file. If the file is missing it is
     * first created empty by getKnownHostsFile.
     */
    public static void clearKnownHostsFile() {
        File hostsFile = getInstance().getKnownHostsFile();
        BufferedWriter fw = null;
        try {
            // FileWriter opened on a File without an append flag truncates the file, so the file
            // is empty from this point. Writing an empty string adds nothing. An IOException is
            // printed, not thrown.
            fw = new BufferedWriter(new FileWriter(hostsFile));
            fw.write("");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds known_hosts-style lines only from known-hosts rows the database adapter reports as
     * not deleted. The array has the same length and order as that list, and it is empty when the
     * list is empty.
     */
    public String[] getKnownHostEntries() {
        List<KnownHostsDBModel> items = getKnownHostsDBAdapter().getItemListWhichNotDeleted();
        String[] knownHostsEntries = new String[items.size()];
        for (int index = 0; index < items.size(); index++) {
            // Host name and public key are joined by one space. For example, host "example.org"
            // with key "ssh-ed25519 AAAAC3" gives "example.org ssh-ed25519 AAAAC3".
            knownHostsEntries[index] = String.format("%s %s", items.get(index).getHostname(), items.get(index).getPublicKey());
        }
        return knownHostsEntries;
    }

    /**
     * Last-connection cache database adapter over the shared ContentResolver; HistoryApiAdapter
     * receives this same object.
     */
    public LastConnectionCacheDBAdapter getLastConnectionCacheDBAdapter() {
        if (lastConnectionCacheDBAdapter == null) {
            lastConnectionCacheDBAdapter = new LastConnectionCacheDBAdapter(getContentResolver());
        }
        return lastConnectionCacheDBAdapter;
    }

    /**
     * Last-connection database adapter over the shared ContentResolver, also passed to
     * HistoryApiAdapter.
     */
    public LastConnectionDBAdapter getLastConnectionDBAdapter() {
        if (lastConnectionDBAdapter == null) {
            lastConnectionDBAdapter = new LastConnectionDBAdapter(getContentResolver());
        }
        return lastConnectionDBAdapter;
    }

    /**
     * Local config database adapter over the shared ContentResolver; no sync adapter is paired
     * with it here.
     */
    public LocalConfigDBAdapter getLocalConfigDBAdapter() {
        if (localConfigDBAdapter == null) {
            localConfigDBAdapter = new LocalConfigDBAdapter(getContentResolver());
        }
        return localConfigDBAdapter;
    }

    /**
     * Generic bulk adapter for port-forwarding rules, whose database side is the shared PF rules
     * adapter.
     */
    public BulkApiAdapter<RuleBulk, RuleDBModel> getRuleBulkApiAdapter() {
        if (ruleBulkApiAdapter == null) {
            ruleBulkApiAdapter = new BulkApiAdapter<>(
                    getPFRulesDBAdapter(),
                    RuleBulkLocal.BULK_CREATOR,
                    RuleBulkRemote.BULK_CREATOR
            );
        }
        return ruleBulkApiAdapter;
    }

    /**
     * Wraps the same PF rules database adapter that the rule bulk adapter uses.
     */
    public PFApiAdapter getPFApiAdapter() {
        if (pfApiAdapter == null) {
            pfApiAdapter = new PFApiAdapter(getPFRulesDBAdapter());
        }
        return pfApiAdapter;
    }

    /**
     * PF rules database adapter over the shared ContentResolver.
     */
    public PFRulesDBAdapter getPFRulesDBAdapter() {
        if (pfRulesDBAdapter == null) {
            pfRulesDBAdapter = new PFRulesDBAdapter(getContentResolver());
        }
        return pfRulesDBAdapter;
    }

    /**
     * Wraps the shared chain-hosts database adapter, the same object the chain-host bulk adapter
     * uses.
     */
    public ChainHostApiAdapter getChainHostApiAdapter() {
        if (chainHostApiAdapter == null) {
            chainHostApiAdapter = new ChainHostApiAdapter(getChainHostsDBAdapter());
        }
        return chainHostApiAdapter;
    }

}
