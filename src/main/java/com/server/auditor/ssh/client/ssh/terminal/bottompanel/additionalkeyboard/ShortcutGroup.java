package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

/**
 * One stored group of four shortcut keys, with its database id and its sort position in the list
 * of groups.
 */
public class ShortcutGroup {
    private long id;
    private final String[] keys;
    /**
     * Held as a double, so a value can lie between two neighbours, e.g. 1.5 between 1 and 2.
     */
    private double position;

    public ShortcutGroup(ShortcutsTrainDBModel model) {
        this.id = model.getId();
        // The array is kept here without copying, so changes made through getKeys change this
        // group.
        this.keys = model.getShortcuts();
        this.position = model.getOrder();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String[] getKeys() {
        return keys;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }
}
