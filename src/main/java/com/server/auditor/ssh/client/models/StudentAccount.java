/*
 * Immutable account state for a student subscription, holding the pro-mode flag and renewal
 * figures fixed at construction. Only the time to renewal has a getter. Equality and hashing still
 * cover all four fields, so hours and percent affect comparisons even though callers cannot read
 * them.
 */
package com.server.auditor.ssh.client.models;

public final class StudentAccount extends AccountState {

    private final boolean proModeActive;
    private final long timeToRenewal;
    private final long hoursToRenewal;
    private final int percent;

    public StudentAccount(boolean proModeActive, long timeToRenewal, long hoursToRenewal, int percent) {
        super(null);
        this.proModeActive = proModeActive;
        this.timeToRenewal = timeToRenewal;
        this.hoursToRenewal = hoursToRenewal;
        this.percent = percent;
    }

    public final long getTimeToRenewal() {
        return timeToRenewal;
    }

    @Override
    public boolean isProModeActive() {
        return proModeActive;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Null and other account types fail here even when their field values are identical.
        if (!(other instanceof StudentAccount)) {
            return false;
        }
        StudentAccount studentAccount = (StudentAccount) other;
        return isProModeActive() == studentAccount.isProModeActive()
                && this.timeToRenewal == studentAccount.timeToRenewal
                && this.hoursToRenewal == studentAccount.hoursToRenewal
                && this.percent == studentAccount.percent;
    }

    @Override
    public int hashCode() {
        int i = isProModeActive() ? 1 : 0;
        // Same 31-multiplier fold in equals order; for example false, 1, 0, 0 gives
        // ((0*31+1)*31+0)*31+0 = 961.
        return (((((i * 31) + Long.hashCode(this.timeToRenewal)) * 31) + Long.hashCode(this.hoursToRenewal)) * 31) + Integer.hashCode(this.percent);
    }

    @Override
    public String toString() {
        return "StudentAccount(" + "isProModeActive=" + isProModeActive() + ", timeToRenewal=" + timeToRenewal + ", hoursToRenewal=" + hoursToRenewal + ", percent=" + percent + ")";
    }
}
