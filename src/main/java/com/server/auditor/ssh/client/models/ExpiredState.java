package com.server.auditor.ssh.client.models;

/**
 * A team owner's subscription, running or expired; an expired one has -1 days left.
 */
public final class ExpiredState extends AccountState {

    /**
     * This one flag answers both isSyncAvailable and isProModeActive.
     */
    private final boolean proModeActive;
    private final long daysLeft;
    private final long hoursLeft;
    private final int progress;
    private final String teamName;

    /**
     * All values are kept as given. Nothing checks that progress lies within 0 to 100 or that days
     * and hours agree.
     */
    public ExpiredState(boolean proModeActive, long daysLeft, long hoursLeft, int progress, String teamName) {
        super(null);
        this.proModeActive = proModeActive;
        this.daysLeft = daysLeft;
        this.hoursLeft = hoursLeft;
        this.progress = progress;
        this.teamName = teamName;
    }

    public long getDaysLeft() {
        return daysLeft;
    }

    public long getHoursLeft() {
        return hoursLeft;
    }

    /**
     * Percent of the paid period that is left.
     */
    public int getProgress() {
        return progress;
    }

    public String getTeamName() {
        return teamName;
    }

    /**
     * Sync stays available only while the team subscription runs.
     */
    public boolean isSyncAvailable() {
        return proModeActive;
    }

    @Override
    public boolean isProModeActive() {
        return proModeActive;
    }
}
