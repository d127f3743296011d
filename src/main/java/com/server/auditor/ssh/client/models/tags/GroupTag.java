package com.server.auditor.ssh.client.models.tags;

import com.server.auditor.ssh.client.models.holders.TagHolder;

/**
 * The tag of one item of a group path.
 */
public class GroupTag extends TagHolder {
}
