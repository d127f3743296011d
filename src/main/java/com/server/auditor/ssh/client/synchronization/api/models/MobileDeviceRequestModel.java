/*
 * Declares an empty type; with no fields, Gson serializes it as {}.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

public class MobileDeviceRequestModel {
}
