package com.amazonaws.services.ec2.model;

import java.util.List;

/**
 * Stand-in for aws-android-sdk-ec2's Reservation: the instances started by one launch request.
 */
public class Reservation {
    private final List<Instance> instances;

    Reservation(List<Instance> instances) {
        this.instances = instances;
    }

    public List<Instance> getInstances() {
        return instances;
    }
}
