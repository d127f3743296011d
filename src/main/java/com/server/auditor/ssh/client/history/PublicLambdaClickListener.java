package com.server.auditor.ssh.client.history;

import android.view.View;

import l.z.c.b;
import l.z.d.k_2;

/**
 * Public variant of LambdaClickListener; forwards clicks the same way and requires a non-null
 * result.
 */
public final class PublicLambdaClickListener implements View.OnClickListener {
    private final b action;

    public PublicLambdaClickListener(b action) {
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        k_2.a(this.action.invoke(view), "invoke(...)");
    }
}
