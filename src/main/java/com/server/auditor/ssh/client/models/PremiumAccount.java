/*
 * Immutable account state for a premium subscription, carrying the pro-mode flag and three renewal
 * figures fixed in the constructor. Equality, hashing and the string form are all value-based over
 * these four fields. Two instances built from the same arguments therefore compare equal and can
 * stand in for each other as map keys.
 */
package com.server.auditor.ssh.client.models;

public final class PremiumAccount extends AccountState {

    private final boolean proModeActive;
    private final long timeToRenewal;
    private final long hoursToRenewal;
    private final int percent;

    public PremiumAccount(boolean proModeActive, long timeToRenewal, long hoursToRenewal, int percent) {
        super(null);
        this.proModeActive = proModeActive;
        this.timeToRenewal = timeToRenewal;
        this.hoursToRenewal = hoursToRenewal;
        this.percent = percent;
    }

    @Override
    public boolean isProModeActive() {
        return proModeActive;
    }

    public final long getHoursToRenewal() {
        return hoursToRenewal;
    }

    public final int getPercent() {
        return percent;
    }

    public final long getTimeToRenewal() {
        return timeToRenewal;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also rejects null, and because the class is final no subclass can make
        // equality asymmetric.
        if (!(other instanceof PremiumAccount)) {
            return false;
        }
        PremiumAccount premiumAccount = (PremiumAccount) other;
        return isProModeActive() == premiumAccount.isProModeActive()
                && timeToRenewal == premiumAccount.timeToRenewal
                && hoursToRenewal == premiumAccount.hoursToRenewal
                && percent == premiumAccount.percent;
    }

    @Override
    public int hashCode() {
        int i = isProModeActive() ? 1 : 0;
        // Folds the fields in equals order with multiplier 31; for example true, 0, 0, 0 gives
        // ((1*31+0)*31+0)*31+0 = 29791.
        return (((((i * 31) + Long.hashCode(this.timeToRenewal)) * 31) + Long.hashCode(this.hoursToRenewal)) * 31) + Integer.hashCode(this.percent);
    }

    @Override
    public String toString() {
        return "PremiumAccount(" + "isProModeActive=" + isProModeActive() + ", timeToRenewal=" + timeToRenewal + ", hoursToRenewal=" + hoursToRenewal + ", percent=" + percent + ")";
    }
}
