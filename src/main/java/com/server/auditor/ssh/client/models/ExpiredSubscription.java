/*
 * Fixed account state for a trial: whether pro mode is on, days and hours to renewal, and a
 * percent, all set once in the constructor.
 */
package com.server.auditor.ssh.client.models;

/**
 * A trial, running or expired; an expired one has -1 days left.
 */
public final class ExpiredSubscription extends AccountState {

    private final boolean proModeActive;
    private final long timeToRenewal;
    private final long hoursToRenewal;
    private final int percent;

    public ExpiredSubscription(boolean proModeActive, long timeToRenewal, long hoursToRenewal, int percent) {
        // The parent receives null here.
        super(null);
        this.proModeActive = proModeActive;
        this.timeToRenewal = timeToRenewal;
        this.hoursToRenewal = hoursToRenewal;
        this.percent = percent;
    }

    /**
     * Days left in the trial.
     */
    public long getTimeToRenewal() {
        return timeToRenewal;
    }

    public long getHoursToRenewal() {
        return hoursToRenewal;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public boolean isProModeActive() {
        // Comes from the constructor flag alone, not from the days or hours left.
        return proModeActive;
    }
}
