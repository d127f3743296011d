package com.server.auditor.ssh.client.models.holders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * What a list row keeps in its view tag: its views, and for a group path item the group's id
 * (null for the root).
 */
public class TagHolder {
    public TextView headerText;
    public TextView footerText;
    public ImageView iconImage;
    /**
     * Public and set directly by whoever builds the row. Rows other than group path items leave it
     * null.
     */
    public Long groupId;
}
