package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import h.e.d.y.a;
import h.e.d.y.c;

/**
 * Class that should be used for errors with now object
 * */

public class BulkBadRequestWithNow {

    @a
    @c("now")
    public String mNow;
}
