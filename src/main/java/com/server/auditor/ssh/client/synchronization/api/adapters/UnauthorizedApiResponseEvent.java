package com.server.auditor.ssh.client.synchronization.api.adapters;

/**
 * Posted on the event bus when the API server turns a sync request away as unauthorized, so that
 * the user can be asked to log in again.
 */
public class UnauthorizedApiResponseEvent {
}
