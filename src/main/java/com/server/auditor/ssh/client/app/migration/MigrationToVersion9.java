package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

/**
 * Drops the purchase-flow test entries that PurchaseTestMigration wrote; nothing reads them any
 * more.
 */
public final class MigrationToVersion9 implements Migration {

    @Override
    public void migrate(SharedPreferences preferences) {
        // Both keys are removed in one editor, so a single apply() commits them together.
        preferences.edit()
                .remove("key_should_init_purchase_test")
                .remove("key_purchase_flow_a_b_type")
                .apply();
    }
}
