package com.server.auditor.ssh.client.host.editor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * What a host editor holds while the user edits: the stored host's local id (-1 for a new host),
 * its alias, subtitle, group, tags, backspace setting, local properties and hop chain.
 */
public class HostEditModel {

    /**
     * -1 marks a new host; the host editor adds when it is -1 and updates otherwise.
     */
    public long localId = -1;
    public String alias;
    public String subtitle;
    public GroupDBModel group;
    public List<TagDBModel> tags = new ArrayList<>();
    /**
     * Boxed, so it can also be null.
     */
    public Boolean backspaceType;
    public LocalProperties localProperties;
    /**
     * Set to a non-null instance by the host editors' onCreate.
     */
    public ChainingHost chainingHost;
}
