package com.server.auditor.ssh.client.utils.connection;

/**
 * Made by the port knocking host rows; their icons come from OsIconFactory.
 */
public class IconLoader {
}
