/*
 * A concrete spinner card holder; all its fields come from TagHolder.
 */
package com.server.auditor.ssh.client.models.holders;

public class SpinnerCardHolderImpl extends SpinnerCardHolder {
}
