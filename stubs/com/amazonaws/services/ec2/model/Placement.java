package com.amazonaws.services.ec2.model;

/**
 * Stand-in for aws-android-sdk-ec2's Placement: where an instance runs.
 */
public class Placement {
    private final String availabilityZone;

    Placement(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }
}
