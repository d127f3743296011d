/*
 * Empty type used as the body parameter of the HttpErrorResult constructors.
 */
package com.server.auditor.ssh.client.crypto;

public final class NullBody {
}
