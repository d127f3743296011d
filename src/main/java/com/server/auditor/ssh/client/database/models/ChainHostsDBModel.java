/*
 * Moves one chain_hosts row between a cursor and ContentValues: the cursor constructor reads the
 * ssh config id and the host list, and toContentValues writes them back under the same column
 * names after the fields the base class adds.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of chain_hosts: the hosts (comma-separated ids, see HostListConverter) an ssh config hops
 * through.
 */
public class ChainHostsDBModel extends SyncableModel {

    private Long mSshConfigId;
    private String mChainingHosts;

    /**
     * Builds a row not yet read from the database, so the base class fields keep their defaults.
     */
    public ChainHostsDBModel(long sshConfigId, String chainingHosts) {
        mSshConfigId = sshConfigId;
        mChainingHosts = chainingHosts;
    }

    public ChainHostsDBModel(Cursor cursor) {
        super(cursor);
        int sshConfigId = cursor.getColumnIndex("ssh_config_id");
        // A NULL ssh_config_id leaves the field null instead of the 0 that getLong may return.
        if (!cursor.isNull(sshConfigId)) {
            mSshConfigId = cursor.getLong(sshConfigId);
        }
        mChainingHosts = cursor.getString(cursor.getColumnIndex("chaining_hosts"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("ssh_config_id", mSshConfigId);
        cv.put("chaining_hosts", mChainingHosts);
        return cv;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public String getChainigHosts() {
        return mChainingHosts;
    }

    public void setChainigHosts(String chainingHosts) {
        mChainingHosts = chainingHosts;
    }
}
