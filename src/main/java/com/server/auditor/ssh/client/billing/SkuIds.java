/*
 * Holds the annual subscription product identifier as a mutable static.
 */
package com.server.auditor.ssh.client.billing;

public class SkuIds {
    public static String ANNUAL_SKU = "annual_v5_99.00";
}
