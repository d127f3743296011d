/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.server.auditor.ssh.client.session.model;

public class SessionFlag {
}
