/*
 * Immutable price of one SKU, holding a currency code, a numeric amount and a preformatted string,
 * and compared by value. BillingManager builds its display price from the code and amount; the
 * formatted string is used only in equality, hashing and the text form.
 */
package com.server.auditor.ssh.client.billing;

import java.util.Objects;

public final class PriceInfo {
    private final String currencyCode;
    private final double price;
    private final String formattedPrice;

    public PriceInfo(String currencyCode, double price, String formattedPrice) {
        this.currencyCode = currencyCode;
        this.price = price;
        this.formattedPrice = formattedPrice;
    }

    public final String getCurrencyCode() {
        return currencyCode;
    }

    public final double getPrice() {
        return price;
    }

    @Override
    public boolean equals(Object other) {
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (this != other) {
            if (other instanceof PriceInfo) {
                PriceInfo billingPrice = (PriceInfo) other;
                if (Objects.equals(currencyCode, billingPrice.currencyCode) &&
                        Double.compare(price, billingPrice.price) == 0 &&
                        Objects.equals(formattedPrice, billingPrice.formattedPrice)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        String currencyCode = this.currencyCode;
        // Combines the fields as (code * 31 + price) * 31 + formatted, with null strings counted
        // as 0, which keeps it consistent with equals.
        int result = ((currencyCode != null ? currencyCode.hashCode() : 0) * 31
                + Double.hashCode(price)) * 31;
        String formattedPrice = this.formattedPrice;

        return result + (formattedPrice != null ? formattedPrice.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "BillingPrice(currencyCode=" + this.currencyCode + ", price=" + this.price
                + ", formattedPrice=" + this.formattedPrice + ")";
    }
}
