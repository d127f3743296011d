/*
 * Sorts hosts with an interaction date ahead of those without, newest date string first, and
 * breaks ties by ascending id.
 */
package com.server.auditor.ssh.client.adapters.common.comparators;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public class HostInteractionComparator implements Comparator<Host> {

    @Override
    public int compare(Host lhs, Host rhs) {
        boolean leftIsPlain = TextUtils.isEmpty(lhs.getInteractionDate());
        boolean rightIsPlain = TextUtils.isEmpty(rhs.getInteractionDate());
        if (leftIsPlain && rightIsPlain) {
            // Neither host has a date, so ascending id keeps the order stable.
            return ((Long) lhs.getId()).compareTo(rhs.getId());
        } else if (!leftIsPlain && !rightIsPlain) {
            if (rhs.getInteractionDate().equals(lhs.getInteractionDate())) {
                return ((Long) lhs.getId()).compareTo(rhs.getId());
            } else {
                // Arguments are swapped to get descending order of the date strings.
                return rhs.getInteractionDate().compareTo(lhs.getInteractionDate());
            }
        } else if (leftIsPlain) {
            // Only the left host lacks a date, so it goes after the right one.
            return 1;
        } else {
            return -1;
        }
    }
}
