/*
 * Lets an OathSession run over NFC by passing each APDU and the close call straight to the given
 * card.
 */
package com.server.auditor.ssh.client.yubikey;

import com.server.auditor.ssh.client.yubikey.exceptions.AppletMissingException;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletSelectException;
import com.server.auditor.ssh.client.yubikey.exceptions.UnsupportedAppletException;
import com.server.auditor.ssh.client.yubikey.oath.OathSession;

import java.io.IOException;

import nordpol.android.AndroidCard;

/**
 * A hardware key held to the device's NFC reader: its OATH applet, spoken to through the card.
 */
public class YubiKeyNeo extends OathSession {

    public YubiKeyNeo(KeyHandleStore keyHandleStore, final AndroidCard card)
            throws IOException, AppletMissingException, UnsupportedAppletException, AppletSelectException {
        // The superclass constructor selects the applet through this transport at once, so the
        // card is already in use here and the select exceptions pass straight through.
        super(keyHandleStore, new Transport() {
            @Override
            public byte[] transceive(byte[] apdu) throws IOException {
                return card.transceive(apdu);
            }

            @Override
            public void close() throws IOException {
                card.close();
            }
        });
    }
}
