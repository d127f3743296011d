package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.patches.tables.SshKeyTypePatch;
import com.server.auditor.ssh.client.utils.DatabaseMigrations;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Creates the app's tables and views. Version 1 is the schema written below; a new database is
 * created at version 1 and upgraded like an old one.
 */
public class SADatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "server_auditor.db";

    private static final int DATABASE_VERSION = 2;

    private static final String SYNC_COLUMNS = ", " + Column.ID_ON_SERVER + " INTEGER DEFAULT -1, "
            + Column.STATUS + " INTEGER DEFAULT 0, " + Column.UPDATED_AT + " TEXT, "
            + Column.IS_SHARED + " INTEGER DEFAULT 0";

    private static final String[][] TABLES = {
            {Table.HOSTS, Column.TITLE + " TEXT, " + Column.ADDRESS + " TEXT, " + Column.OS_NAME + " TEXT, "
                    + Column.ICON + " TEXT, " + Column.SSH_CONFIG_ID + " INTEGER, " + Column.TELNET_CONFIG_ID
                    + " INTEGER, " + Column.LOCAL_CONFIG_ID + " INTEGER, " + Column.GROUP_ID + " INTEGER, "
                    + Column.BACKSPACE_TYPE + " INTEGER, " + Column.RECENT_CONNECTION_DATE + " TEXT, "
                    + Column.INTERACTION_DATE + " TEXT, " + Column.USE_COUNTER + " INTEGER DEFAULT 0" + SYNC_COLUMNS},
            {Table.GROUP, Column.TITLE + " TEXT, " + Column.PARENT_GROUP_ID + " INTEGER, " + Column.SSH_CONFIG_ID
                    + " INTEGER, " + Column.TELNET_CONFIG_ID + " INTEGER" + SYNC_COLUMNS},
            {Table.IDENTITY, Column.TITLE + " TEXT, " + Column.USERNAME + " TEXT, " + Column.PASSWORD + " TEXT, "
                    + Column.SSH_KEY_ID + " INTEGER, " + Column.IS_VISIBLE + " INTEGER DEFAULT 0" + SYNC_COLUMNS},
            {Table.SSH.KEY, Column.TITLE + " TEXT, " + Column.PASS_PHRASE + " TEXT, " + Column.KEY_PRIVATE
                    + " TEXT, " + Column.KEY_PUBLIC + " TEXT, " + Column.CREATED_AT + " TEXT" + SYNC_COLUMNS},
            {Table.SSH.CONFIG, Column.PORT + " INTEGER, " + Column.COLOR_SCHEME + " TEXT, " + Column.FONT_SIZE
                    + " INTEGER, " + Column.CHARSET + " TEXT, " + Column.IDENTITY_ID + " INTEGER, " + Column.PROXY_ID
                    + " INTEGER, " + Column.START_UP_SNIPPET_ID + " INTEGER, " + Column.IS_CUSROS_BLINK + " INTEGER, "
                    + Column.IS_FORWARD_PORT + " INTEGER, " + Column.KEEP_ALIVE_PACKAGES + " INTEGER, "
                    + Column.STRICT_CHECK_HOST_KEY + " INTEGER, " + Column.TIMEOUT + " INTEGER, "
                    + Column.USE_SSH_KEY + " INTEGER, " + Column.IS_USE_MOSH + " INTEGER, "
                    + Column.MOSH_SERVER_COMMAND + " TEXT, " + Column.IS_USE_AGENT_FORWARDING + " INTEGER, "
                    + Column.ENVIRONMENT_VARIABLES + " TEXT" + SYNC_COLUMNS},
            {Table.TELNET.CONFIG, Column.PORT + " INTEGER, " + Column.COLOR_SCHEME + " TEXT, " + Column.FONT_SIZE
                    + " INTEGER, " + Column.CHARSET + " TEXT, " + Column.IDENTITY_ID + " INTEGER, "
                    + Column.IS_CUSROS_BLINK + " INTEGER" + SYNC_COLUMNS},
            {Table.LOCAL.CONFIG, Column.FONT_SIZE + " INTEGER, " + Column.COLOR_SCHEME + " TEXT, " + Column.CHARSET
                    + " TEXT, " + Column.START_UP_SNIPPET_ID + " INTEGER, " + Column.LOCAL_SHELL_PATH + " TEXT, "
                    + Column.LOCAL_SHELL_ARGC + " TEXT"},
            {Table.PROXY, Column.TYPE + " TEXT, " + Column.HOST + " TEXT, " + Column.PORT + " INTEGER, "
                    + Column.IDENTITY_ID + " INTEGER" + SYNC_COLUMNS},
            {Table.SNIPPET, Column.TITLE + " TEXT, " + Column.EXPRESSION + " TEXT, " + Column.CLOSE_AFTER_RUN
                    + " INTEGER DEFAULT 1" + SYNC_COLUMNS},
            {Table.SNIPPET_HOST, Column.SNIPPET_ID + " INTEGER, " + Column.HOST_ID + " INTEGER" + SYNC_COLUMNS},
            {Table.TAG, Column.TITLE + " TEXT" + SYNC_COLUMNS},
            {Table.TAG_HOST, Column.TAG_ID + " INTEGER, " + Column.HOST_ID + " INTEGER" + SYNC_COLUMNS},
            {Table.PORT_FORWARDING, Column.HOST_ID + " INTEGER, " + Column.TYPE + " TEXT, " + Column.BOUND_ADDRESS
                    + " TEXT, " + Column.LOCAL_PORT + " INTEGER, " + Column.FORWARDING_HOST + " TEXT, "
                    + Column.REMOTE_PORT + " INTEGER, " + Column.RULE_LABEL + " TEXT" + SYNC_COLUMNS},
            {Table.KNOWN_HOSTS, Column.HOST + " TEXT, " + Column.KEY_PUBLIC + " TEXT, " + Column.MARKER + " TEXT, "
                    + Column.COMMENT + " TEXT" + SYNC_COLUMNS},
            {Table.CHAIN_HOSTS, Column.SSH_CONFIG_ID + " INTEGER, " + Column.CHAINING_HOSTS + " TEXT" + SYNC_COLUMNS},
            {Table.PORT_KNOCKINGS, Column.TITLE + " TEXT, " + Column.EXPRESSION + " TEXT, " + Column.HOST_ID
                    + " INTEGER" + SYNC_COLUMNS},
            {Table.LAST_CONNECTION, lastConnectionColumns()},
            {Table.LAST_CONNECTION_CACHE, lastConnectionColumns()},
            {Table.COMPLETION_DICTIONARY, Column.COMMAND + " TEXT, " + Column.USE_COUNTER + " INTEGER, "
                    + Column.UPDATED_AT + " INTEGER"},
            {Table.SHORTCUT_TRAINS, Column.SHORTCUT_1 + " TEXT, " + Column.SHORTCUT_2 + " TEXT, " + Column.SHORTCUT_3
                    + " TEXT, " + Column.SHORTCUT_4 + " TEXT, " + Column.SHORTCUT_ORDER + " REAL"},
            {Table.HISTORY, Column.CREATED_AT + " TEXT, " + Column.COMMAND + " TEXT"},
    };

    private static String lastConnectionColumns() {
        return Column.TITLE + " TEXT, " + Column.HOST + " TEXT, " + Column.USERNAME + " TEXT, " + Column.PORT
                + " INTEGER, " + Column.TYPE + " TEXT, " + Column.HOST_ID + " INTEGER, " + Column.LOCAL_SHELL_PATH
                + " TEXT, " + Column.OS_NAME + " TEXT, " + Column.CONNECTION_STATUS + " TEXT, " + Column.ERROR_MESSAGE
                + " TEXT, " + Column.CREATED_AT + " TEXT, " + Column.ENVIRONMENT_VARIABLES + " TEXT, "
                + Column.IS_USE_MOSH + " INTEGER, " + Column.MOSH_SERVER_COMMAND + " TEXT, " + Column.DEVICE_ID
                + " INTEGER" + SYNC_COLUMNS;
    }

    /**
     * A reference as the server knows it: the referenced row's server id once it is synced, the
     * local id before.
     */
    private static String remote(String alias, String localColumn) {
        return "CASE WHEN " + alias + "." + Column.ID_ON_SERVER + " IS NULL OR " + alias + "." + Column.ID_ON_SERVER
                + " = -1 THEN " + localColumn + " ELSE " + alias + "." + Column.ID_ON_SERVER + " END AS ";
    }

    private static final String SYNC_SELECT = "x._id, x.id_on_server, x.status, x.updated_at, x.is_shared";

    private static final String[][] VIEWS = {
            // One row per host and identity of its ssh or telnet config (one row when it has none).
            {View.HOST_APP_MODEL, "SELECT h._id, h.address, h.title, h.host_os, h.icon, h.backspace_type, h.group_id,"
                    + " h.recent_connection_date, h.interaction_date, h.use_counter, h.is_shared, h.status,"
                    + " h.ssh_config_id, h.telnet_config_id, h.local_config_id,"
                    + " s.port AS ssh_port, s.font_size AS ssh_config_font_size, s.color_schema AS ssh_color_scheme,"
                    + " s.charset AS ssh_charset, s.strict_check_host_key, s.use_ssh_key, s.is_use_mosh,"
                    + " s.is_use_agent_forwarding, s.mosh_server_command, s.is_forward_port,"
                    + " s.env_variables AS ssh_env_variables, s.is_cursor_blink AS ssh_is_cursor_blink, s.timeout,"
                    + " s.keep_alive_packages, s.proxy_id, s.identity_id AS ssh_identity_id,"
                    + " s.start_up_snippet_id AS ssh_snippet_id,"
                    + " t.port AS telnet_port, t.font_size AS telnet_config_font_size,"
                    + " t.color_schema AS telnet_color_scheme, t.charset AS telnet_charset,"
                    + " t.is_cursor_blink AS telnet_is_cursor_blink, t.identity_id AS telnet_identity_id,"
                    + " l.font_size AS local_config_font_size, l.color_schema AS local_color_scheme,"
                    + " l.charset AS local_charset, l.local_shell_path, l.local_shell_argc,"
                    + " l.start_up_snippet_id AS local_snippet_id,"
                    + " i._id AS identity_id, i.title AS identity_title, i.username, i.password,"
                    + " i.is_visible AS identity_is_visible,"
                    + " k._id AS ssh_key_id, k.title AS ssh_key_title, k.privateKey, k.passPhrase,"
                    + " sn.title AS start_up_snippet_title, sn.expression AS start_up_snippet_expression"
                    + " FROM hosts h"
                    + " LEFT JOIN ssh_config s ON s._id = h.ssh_config_id"
                    + " LEFT JOIN telnet_config t ON t._id = h.telnet_config_id"
                    + " LEFT JOIN local_config l ON l._id = h.local_config_id"
                    + " LEFT JOIN identity i ON i._id = s.identity_id OR i._id = t.identity_id"
                    + " LEFT JOIN ssh_key k ON k._id = i.ssh_key_id"
                    + " LEFT JOIN snippet sn ON sn._id = IFNULL(s.start_up_snippet_id, l.start_up_snippet_id)"},
            {View.HOST_API, "SELECT " + SYNC_SELECT + ", x.title, x.address, x.host_os, x.icon, x.local_config_id,"
                    + " x.backspace_type, x.recent_connection_date, x.interaction_date, x.use_counter, "
                    + remote("s", "x.ssh_config_id") + "ssh_config_id, " + remote("t", "x.telnet_config_id")
                    + "telnet_config_id, " + remote("g", "x.group_id") + "group_id"
                    + " FROM hosts x LEFT JOIN ssh_config s ON s._id = x.ssh_config_id"
                    + " LEFT JOIN telnet_config t ON t._id = x.telnet_config_id"
                    + " LEFT JOIN group_t g ON g._id = x.group_id"},
            {View.GROUP_API, "SELECT " + SYNC_SELECT + ", x.title, " + remote("p", "x.parent_group_id")
                    + "parent_group_id, " + remote("s", "x.ssh_config_id") + "ssh_config_id, "
                    + remote("t", "x.telnet_config_id") + "telnet_config_id"
                    + " FROM group_t x LEFT JOIN group_t p ON p._id = x.parent_group_id"
                    + " LEFT JOIN ssh_config s ON s._id = x.ssh_config_id"
                    + " LEFT JOIN telnet_config t ON t._id = x.telnet_config_id"},
            {View.TAG_HOST_API, "SELECT " + SYNC_SELECT + ", " + remote("tg", "x.tag_id") + "tag_id, "
                    + remote("h", "x.host_id") + "host_id"
                    + " FROM tag_host x LEFT JOIN tags tg ON tg._id = x.tag_id LEFT JOIN hosts h ON h._id = x.host_id"},
            {View.SNIPPET_HOST_API, "SELECT " + SYNC_SELECT + ", " + remote("sn", "x.snippet_id") + "snippet_id, "
                    + remote("h", "x.host_id") + "host_id"
                    + " FROM snippet_host x LEFT JOIN snippet sn ON sn._id = x.snippet_id"
                    + " LEFT JOIN hosts h ON h._id = x.host_id"},
            {View.CONFIG_API, "SELECT " + SYNC_SELECT + ", x.port, x.color_schema, x.font_size, x.charset,"
                    + " x.is_cursor_blink, x.is_forward_port, x.keep_alive_packages, x.strict_check_host_key,"
                    + " x.timeout, x.use_ssh_key, x.is_use_mosh, x.mosh_server_command, x.is_use_agent_forwarding,"
                    + " x.env_variables, " + remote("i", "x.identity_id") + "identity_id, "
                    + remote("p", "x.proxy_id") + "proxy_id, " + remote("sn", "x.start_up_snippet_id")
                    + "start_up_snippet_id"
                    + " FROM ssh_config x LEFT JOIN identity i ON i._id = x.identity_id"
                    + " LEFT JOIN proxy p ON p._id = x.proxy_id LEFT JOIN snippet sn ON sn._id = x.start_up_snippet_id"},
    };

    /**
     * Every table and view name the provider serves.
     */
    static final Set<String> NAMES = new HashSet<>();

    static {
        for (String[] table : TABLES) {
            NAMES.add(table[0]);
        }
        for (String[] view : VIEWS) {
            NAMES.add(view[0]);
        }
    }

    private final Context mContext;

    public SADatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            db.execSQL("CREATE TABLE " + table[0] + " (" + Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + table[1] + ")");
        }
        for (String[] view : VIEWS) {
            db.execSQL("CREATE VIEW " + view[0] + " AS " + view[1]);
        }
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    /**
     * Version 2: keys get a type column, and the rows of version 1 are repaired: zero key ids
     * cleared, system names turned into OS model types, colour schemes in lower case and hosts
     * given their last connection date from the history.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            new SshKeyTypePatch().apply(db, mContext);
            migrate(db, Table.IDENTITY, DatabaseMigrations::migrateIdentitiesForRemoveZeroSshKeyId);
            migrate(db, Table.HOSTS, DatabaseMigrations::migrateHostOsModel);
            migrate(db, Table.SSH.CONFIG, DatabaseMigrations::migrateColorSchemeToLowerCase2);
            DatabaseMigrations.migrateHostsForInitRecentConnectionTime(db);
        }
    }

    private static void migrate(SQLiteDatabase db, String table, BiConsumer<Cursor, SQLiteDatabase> migration) {
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        try {
            migration.accept(cursor, db);
        } finally {
            cursor.close();
        }
    }
}
