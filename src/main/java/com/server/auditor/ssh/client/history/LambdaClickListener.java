/*
 * Adapts a Kotlin one-argument function into a click listener: each click invokes it with the
 * clicked view and fails if it returns null.
 */
package com.server.auditor.ssh.client.history;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class LambdaClickListener implements View.OnClickListener {
    private final Function1 action;

    LambdaClickListener(Function1 action) {
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Intrinsics.checkExpressionValueIsNotNull(this.action.invoke(view), "invoke(...)");
    }
}
