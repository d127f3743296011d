/*
 * Builds telnet-settings bulk items from stored rows, keyed by the local database id and sent as
 * local_id. The creator converts the stored color scheme back to its API form. The superclasses
 * then resolve the identity reference and lowercase the scheme.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TelnetConfigBulkLocal extends TelnetConfigBulk {

    public static final BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel>() {
                @Override
                 public TelnetConfigBulk createItem(TelnetRemoteConfigDBModel item) {
                     Validate.notNull(item);
                     // Arguments follow this class's constructor order, with charset before cursor
                     // blink and database id before identity id; the constructor then reorders
                     // them for the superclass call.
                     return new TelnetConfigBulkLocal(VariablesConverter.deconvertToAPIColorScheme(item.getColorScheme()),
                             item.getPort(), item.getFontSize(), item.getCharset(), item.isIsCursorBlink(),
                             item.getIdInDatabase(), item.getIdentityId(), item.getUpdatedAtTime(),
                             item.isShared());
                 } };

    @SerializedName("local_id")
    @Expose
    private Long mId;

    /**
     * Two Long parameters sit side by side, id then identity, so swapping them still compiles but
     * sends the wrong values.
     */
    public TelnetConfigBulkLocal(String colorScheme, Integer port, Integer fontSize, String charset, Boolean cursorBlink,
                                Long id, Long identity, String updateAt, boolean isShared) {
        super(colorScheme, port, fontSize, cursorBlink, charset, identity, updateAt, isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }

}
