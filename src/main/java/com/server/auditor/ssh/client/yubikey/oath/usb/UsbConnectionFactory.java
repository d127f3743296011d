/*
 * Finds a USB device's smart card class interface, opens and claims it, powers the card on and
 * returns a transport that wraps each APDU in a CCID XfrBlock. The transport numbers its messages,
 * sends on the bulk out endpoint, reads the bulk in endpoint until a final reply and returns the
 * reply's data part. Closing it releases the interface and the connection.
 */
package com.server.auditor.ssh.client.yubikey.oath.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.server.auditor.ssh.client.yubikey.oath.OathSession;

import java.io.IOException;
import java.util.Arrays;

/**
 * Opens a hardware key plugged in over USB as a smart card reader (CCID): APDUs travel in
 * XfrBlock messages over the interface's bulk endpoints.
 */
public final class UsbConnectionFactory {
    /**
     * Each bulk transfer, out or in, waits at most this long.
     */
    private static final int TIMEOUT_MS = 5000;

    private UsbConnectionFactory() {
    }

    public static OathSession.Transport create(UsbManager usbManager, UsbDevice device) throws IOException {
        // Only the first smart card class interface is tried: if it can't be opened, the method
        // throws rather than trying another.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) {
                continue;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            // Where a direction has several bulk endpoints, the last one listed wins.
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (in == null || out == null || connection == null || !connection.claimInterface(usbInterface, true)) {
                throw new IOException("The key's smart card interface can't be opened");
            }
            CcidTransport transport = new CcidTransport(connection, usbInterface, in, out);
            // Powers the card on before any APDU; the reply is read but not used.
            transport.exchange((byte) 0x62, new byte[0]);
            return transport;
        }
        throw new IOException("The device has no smart card interface");
    }

    private static final class CcidTransport implements OathSession.Transport {
        private final UsbDeviceConnection connection;
        private final UsbInterface usbInterface;
        private final UsbEndpoint in;
        private final UsbEndpoint out;
        /**
         * Put in byte 6 of each message and then raised by one, wrapping after 256 messages.
         */
        private byte sequence;

        CcidTransport(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
            this.connection = connection;
            this.usbInterface = usbInterface;
            this.in = in;
            this.out = out;
        }

        /** Sends one CCID message (0x62 power on, 0x6f XfrBlock) and returns the reply's data. */
        byte[] exchange(byte type, byte[] data) throws IOException {
            // 10-byte header: the type, the data length little-endian in bytes 1–2 (bytes 3–4 stay
            // 0), and the sequence in byte 6.
            byte[] message = new byte[10 + data.length];
            message[0] = type;
            message[1] = (byte) data.length;
            message[2] = (byte) (data.length >> 8);
            message[6] = sequence++;
            System.arraycopy(data, 0, message, 10, data.length);
            if (connection.bulkTransfer(out, message, message.length, TIMEOUT_MS) != message.length) {
                throw new IOException("Sending to the key failed");
            }
            // Room for 64 packets; 64-byte packets give a 4096-byte buffer.
            byte[] buffer = new byte[Math.max(in.getMaxPacketSize(), 64) * 64];
            int read;
            do {
                read = connection.bulkTransfer(in, buffer, buffer.length, TIMEOUT_MS);
                if (read < 10) {
                    throw new IOException("Reading from the key failed");
                }
            } while ((buffer[7] & 0xc0) == 0x80);
            int length = (buffer[1] & 0xff) | ((buffer[2] & 0xff) << 8);
            // Copies the declared length, but never past the bytes actually read.
            return Arrays.copyOfRange(buffer, 10, Math.min(read, 10 + length));
        }

        @Override
        public byte[] transceive(byte[] apdu) throws IOException {
            return exchange((byte) 0x6f, apdu);
        }

        @Override
        public void close() {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }
}
