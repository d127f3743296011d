/*
 * Contract for a push provider: prepare it for an activity, check whether it is available, and
 * read its token.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;

public interface PushServices {

    void prepare(Activity activity);

    boolean isAvailable(Activity activity);

    String getToken();

}
