/*
 * Gathers the SQLite column names used by the database code as string constants, so queries,
 * ContentValues keys and cursor lookups all share one spelling. The old-layout columns read during
 * migration, such as uri_id, host and datetime, sit beside the columns that the new tables
 * receive.
 */
package com.server.auditor.ssh.client.database;

public class Column {
	public static final String ID = "_id";
	/**
	 * Holds the same string as TITLE, so both constants address one column.
	 */
	public static final String TITLE_USERS_KEY = "title";
	public static final String TITLE = "title";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String EXPRESSION = "expression";
	public static final String URI = "uri";
	public static final String PORT = "port";
	public static final String HOST = "host";
	public static final String STATUS = "status";
	/**
	 * Migration writes the host part of a URI under this name, while old URI rows are read through
	 * HOST.
	 */
	public static final String ADDRESS = "address";
	public static final String REMOTE_PORT = "remote_port";
	public static final String LOCAL_PORT = "local_port";
	public static final String BOUND_ADDRESS = "bound_address";
	public static final String TYPE = "type";
	public static final String FORWARDING_HOST = "forwarding_host";
	/**
	 * The stored name is auto_forwarding, so any SQL text must use the value rather than the
	 * constant's name.
	 */
	public static final String AUTO_FORWARD = "auto_forwarding";
	public static final String HOST_ID = "host_id";
	public static final String KEY_PUBLIC = "publicKey";
	public static final String KEY_PRIVATE = "privateKey";
	public static final String PASS_PHRASE = "passPhrase";
	public static final String URI_ID = "uri_id";
	public static final String HISTORY_TYPE = "history_type";
	public static final String HISTORY_ID = "history_id";
	public static final String HOST_TITLE = "host_title";
	/**
	 * Read from old connection rows during migration and written to the history table as
	 * CREATED_AT.
	 */
	public static final String DATETIME = "datetime";
	public static final String MARKER = "marker";
	public static final String USE_COUNTER = "use_counter";
	public static final String GROUP_TITLE = "group_title";
	public static final String GROUP_ID = "group_id";
	public static final String ICON = "icon";
	public static final String SSH_KEY_ID = "ssh_key_id";
	public static final String SSH_KEY_TITLE = "ssh_key_title";
	public static final String ERROR_MESSAGE = "error_message";
	public static final String COMMENT = "comment";
	/**
	 * The stored column name is dict_id.
	 */
	public static final String COMPLETION_DICT_ID = "dict_id";
	/**
	 * Host migration fills this with the row id returned when the identity row is inserted.
	 */
	public static final String SSH_IDENTITY_ID = "ssh_identity_id";
	public static final String IDENTITY_ID = "identity_id";
	public static final String TELNET_IDENTITY_ID = "telnet_identity_id";

	public static final String LOCAL_CONFIG_ID = "local_config_id";
	/**
	 * Host migration fills this with the row id returned when the ssh_config row is inserted.
	 */
	public static final String SSH_CONFIG_ID = "ssh_config_id";
	public static final String TELNET_CONFIG_ID = "telnet_config_id";

	/**
	 * The stored name is host_os; migration copies it from the old host row under the same key.
	 */
	public static final String OS_NAME = "host_os";
	public static final String CHARSET = "charset";
	/**
	 * The column is spelled color_schema in the database, not color_scheme.
	 */
	public static final String COLOR_SCHEME = "color_schema";
	public static final String FONT_SIZE = "font_size";
	/**
	 * The stored column name is is_cursor_blink.
	 */
	public static final String IS_CUSROS_BLINK = "is_cursor_blink";
	public static final String BACKSPACE_TYPE = "backspace_type";

	public static final String INTERACTION_DATE = "interaction_date";
	public static final String RECENT_CONNECTION_DATE = "recent_connection_date";

	public static final String CONNECTION_STATUS = "connection_status";

	public static final String IS_USE_AGENT_FORWARDING = "is_use_agent_forwarding";

	public static final String IS_VISIBLE = "is_visible";

	public static final String LOCAL_SHELL_PATH = "local_shell_path";
	public static final String LOCAL_SHELL_ARGC = "local_shell_argc";
	public static final String CLOSE_AFTER_RUN = "close_after_run";

	public static final String STRICT_CHECK_HOST_KEY = "strict_check_host_key";
	public static final String TIMEOUT = "timeout";
	/**
	 * Migration reads and writes this column as an int, for both hosts and port-forwarding rules.
	 */
	public static final String ID_ON_SERVER = "id_on_server";
	public static final String SNIPPET_ID = "snippet_id";
	public static final String TAG_ID = "tag_id";
	public static final String PARENT_GROUP_ID = "parent_group_id";
	public static final String CHAINING_HOSTS = "chaining_hosts";

	public static final String SHORTCUT_1 = "shortcut_1";
	public static final String SHORTCUT_2 = "shortcut_2";
	public static final String SHORTCUT_3 = "shortcut_3";
	public static final String SHORTCUT_4 = "shortcut_4";
	public static final String SHORTCUT_ORDER = "shortcut_order";
	public static final String IS_SHARED = "is_shared";

	public static final String KEEP_ALIVE_PACKAGES = "keep_alive_packages";

	/**
	 * History rows built by migration hold here the JSON text made from a URI's host, user and
	 * port.
	 */
	public static final String COMMAND = "command";

	/**
	 * Migration fills this with the old connection's datetime string, unchanged.
	 */
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";

    public static final String USE_SSH_KEY = "use_ssh_key";

	public static final String PROXY_HOST = "proxy_host";
	public static final String PROXY_PORT = "proxy_port";

	public static final String PROXY_USERNAME = "proxy_username";

	public static final String PROXY_PASSWORD = "proxy_password";

	public static final String PROXY_TYPE = "proxy_type";
	public static final String PROXY_ID = "proxy_id";

	public static final String ENVIRONMENT_VARIABLES = "env_variables";

	public static final String DEVICE_ID = "device_id";

    /**
     * The stored column name is label.
     */
    public static final String RULE_LABEL = "label";

	public static final String IS_USE_MOSH = "is_use_mosh";

	public static final String MOSH_SERVER_COMMAND = "mosh_server_command";

	public static final String KEY_TYPE = "key_type";

	public static final String START_UP_SNIPPET_ID = "start_up_snippet_id";
	public static final String START_UP_SNIPPET_EXPRESSION = "start_up_snippet_expression";
	public static final String START_UP_SNIPPET_TITLE= "start_up_snippet_title";

	public static final String HOSTNAMES = "hostnames";

	public static final String IS_FORWARD_PORT = "is_forward_port";
}
