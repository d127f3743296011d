/*
 * One prompt of a keyboard-interactive request, holding its text and an echo flag.
 */
package com.valmenex.termius.libtermius;

public final class SshPrompt {
    private String text;
    private boolean echo;

    public SshPrompt(String text, boolean echo) {
        this.text = text;
        this.echo = echo;
    }

    public boolean getEcho() {
        return echo;
    }

    public String getText() {
        return text;
    }
}
