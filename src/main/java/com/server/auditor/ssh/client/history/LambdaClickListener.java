package com.server.auditor.ssh.client.history;

import android.view.View;

import l.z.c.b;
import l.z.d.k_2;

/**
 * Click listener that forwards the view to a function object and checks its result is non-null.
 */
final class LambdaClickListener implements View.OnClickListener {
    private final b action;

    LambdaClickListener(b action) {
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        k_2.a(this.action.invoke(view), "invoke(...)");
    }
}
