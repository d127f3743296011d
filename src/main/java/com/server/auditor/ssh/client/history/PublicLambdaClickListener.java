/*
 * Public form of the same bridge: every click passes the view to the wrapped function, and a null
 * result from that function fails the call.
 */
package com.server.auditor.ssh.client.history;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PublicLambdaClickListener implements View.OnClickListener {
    private final Function1 action;

    public PublicLambdaClickListener(Function1 action) {
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Intrinsics.checkExpressionValueIsNotNull(this.action.invoke(view), "invoke(...)");
    }
}
