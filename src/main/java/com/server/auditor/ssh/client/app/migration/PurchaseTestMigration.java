package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

/**
 * Sets the purchase flow type explicitly for users with the purchase test flag enabled.
 */
public class PurchaseTestMigration implements Migration {

    @Override
    public void migrate(SharedPreferences defaultSharedPreferences) {
        // Only users with the test flag set get the type; others keep whatever is stored.
        if (defaultSharedPreferences.getBoolean("key_should_init_purchase_test", false)) {
            defaultSharedPreferences.edit().putString("key_purchase_flow_a_b_type", "a_type").apply();
        }
    }
}
