package com.amazonaws.services.ec2.model;

/**
 * Stand-in for aws-android-sdk-ec2's Tag: a key and value attached to an instance.
 */
public class Tag {
    private final String key;
    private final String value;

    Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
