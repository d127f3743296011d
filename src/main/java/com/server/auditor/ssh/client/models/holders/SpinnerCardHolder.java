package com.server.auditor.ssh.client.models.holders;

/**
 * The views of a card row in a spinner.
 */
public abstract class SpinnerCardHolder extends TagHolder {
}
