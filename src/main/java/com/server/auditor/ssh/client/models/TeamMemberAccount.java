/*
 * Immutable account state for a team member, carrying the pro-mode flag, renewal figures and the
 * team's name and owner. Getters expose the team fields, the time to renewal and the flag. Hours
 * to renewal and percent are reachable only through equals, hashCode and toString. Equality
 * compares the numbers directly and the two strings with Objects.equals, so either string may be
 * null.
 */
package com.server.auditor.ssh.client.models;

import java.util.Objects;

public final class TeamMemberAccount extends AccountState {

    private final boolean proModeActive;
    private final long timeToRenewal;
    private final long hoursToRenewal;
    private final int percent;
    /**
     * May be null, as may the owner; equals, hashCode and toString all handle a null for either.
     */
    private final String teamName;
    private final String teamOwner;

    public TeamMemberAccount(boolean proModeActive, long timeToRenewal, long hoursToRenewal, int percent, String teamName, String teamOwner) {
        super(null);
        this.proModeActive = proModeActive;
        this.timeToRenewal = timeToRenewal;
        this.hoursToRenewal = hoursToRenewal;
        this.percent = percent;
        this.teamName = teamName;
        this.teamOwner = teamOwner;
    }

    public final String getTeamName() {
        return this.teamName;
    }

    public final String getTeamOwner() {
        return this.teamOwner;
    }

    public final long getTimeToRenewal() {
        return this.timeToRenewal;
    }

    @Override
    public boolean isProModeActive() {
        return this.proModeActive;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TeamMemberAccount)) {
            return false;
        }
        TeamMemberAccount teamMemberAccount = (TeamMemberAccount) other;
        return isProModeActive() == teamMemberAccount.isProModeActive()
                && this.timeToRenewal == teamMemberAccount.timeToRenewal
                && this.hoursToRenewal == teamMemberAccount.hoursToRenewal
                && this.percent == teamMemberAccount.percent
                && Objects.equals(this.teamName, teamMemberAccount.teamName)
                && Objects.equals(this.teamOwner, teamMemberAccount.teamOwner);
    }

    @Override
    public int hashCode() {
        int i = isProModeActive() ? 1 : 0;
        // Numeric part of the hash, already multiplied by 31 so the team name's hash can be added
        // next.
        int i3 = ((((((i * 31) + Long.hashCode(this.timeToRenewal)) * 31) + Long.hashCode(this.hoursToRenewal)) * 31) + Integer.hashCode(this.percent)) * 31;
        String str = this.teamName;
        int i4 = 0;
        // A null team name adds 0, as does a null owner below, which keeps this consistent with
        // Objects.equals treating two nulls as equal.
        int i5 = (i3 + (str != null ? str.hashCode() : 0)) * 31;
        String str2 = this.teamOwner;
        if (str2 != null) {
            i4 = str2.hashCode();
        }
        // For example, all-zero numbers with both strings null hash to 0.
        return i5 + i4;
    }

    @Override
    public String toString() {
        return "TeamMemberAccount(" + "isProModeActive=" + isProModeActive() + ", timeToRenewal=" + this.timeToRenewal + ", hoursToRenewal=" + this.hoursToRenewal + ", percent=" + this.percent + ", teamName=" + this.teamName + ", teamOwner=" + this.teamOwner + ")";
    }
}
