package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a hardware key with an OATH applet, which can't be had here. Its applet answers
 * SELECT, VALIDATE and CALCULATE ALL: each account's code is the HOTP (RFC 4226) of its secret over
 * the challenge the host sends, for a time-based account the RFC 6238 time step. With an access
 * key set, the applet gives codes only after the host has answered its challenge with that key
 * (HMAC-SHA1), and answers the host's challenge back. The key is touched over NFC as an ISO-DEP tag
 * and plugged in over USB as a smart card reader (CCID); the shadows below, listed in
 * robolectric.properties, hand those exchanges to it.
 */
public final class OathKey {
    private static final Map<String, OathKey> KEYS = new ConcurrentHashMap<>();
    private static final byte[] AID = {(byte) 0xa0, 0x00, 0x00, 0x05, 0x27, 0x21, 0x01};
    private static final byte[] VERSION = {5, 4, 3};
    private static final byte[] ATR = {0x3b, (byte) 0x80, (byte) 0x80, 0x01, 0x01};

    private final byte[] id;
    private final byte[] accessKey;
    private final List<Account> accounts = new ArrayList<>();
    private byte[] challenge;

    /** A key named by id; a null access key leaves its applet open. */
    public OathKey(byte[] id, byte[] accessKey) {
        this.id = id;
        this.accessKey = accessKey;
    }

    /** Adds a time-based account whose codes have the given number of digits. */
    public OathKey account(String name, byte[] secret, int digits) {
        accounts.add(new Account(name, secret, digits));
        return this;
    }

    /** The tag that touching the key to the reader gives, as NFC hands it on in an intent. */
    public Tag tag() {
        KEYS.put(Arrays.toString(id), this);
        return Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
    }

    /** The device that plugging the key in gives: a smart card interface with bulk endpoints in and out. */
    public UsbDevice usbDevice() {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "OATH", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        String name = "/dev/bus/usb/001/" + (KEYS.size() + 2);
        KEYS.put(name, this);
        return new UsbDevice.Builder(name, 1, 1, 0, 0, 0, "Stand-in", "OATH key", "1.0",
                new UsbConfiguration[]{configuration}, Arrays.toString(id), false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Answers one APDU: the response data, then the status word. */
    private synchronized byte[] answer(byte[] apdu) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<Byte, byte[]> data = parseTags(apdu, 5, apdu.length > 4 ? 5 + (apdu[4] & 0xff) : 5);
        int status = 0x9000;
        if (apdu[1] == (byte) 0xa4 && apdu[2] == 0x04) {
            if (!Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), AID)) {
                return new byte[]{0x6a, (byte) 0x82};
            }
            challenge = null;
            writeTag(out, 0x79, VERSION);
            writeTag(out, 0x71, id);
            if (accessKey != null) {
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                writeTag(out, 0x74, challenge);
            }
        } else if (apdu[1] == (byte) 0xa3) {
            if (challenge == null || !Arrays.equals(data.get((byte) 0x75), hmacSha1(accessKey, challenge))) {
                return new byte[]{0x69, (byte) 0x84};
            }
            challenge = null;
            writeTag(out, 0x75, hmacSha1(accessKey, data.get((byte) 0x74)));
        } else if (apdu[1] == (byte) 0xa4) {
            if (challenge != null) {
                return new byte[]{0x69, (byte) 0x82};
            }
            for (Account account : accounts) {
                writeTag(out, 0x71, account.name.getBytes(StandardCharsets.UTF_8));
                writeTag(out, 0x76, truncate(hmacSha1(account.secret, data.get((byte) 0x74)), account.digits));
            }
        } else {
            status = 0x6d00;
        }
        out.write(status >> 8);
        out.write(status);
        return out.toByteArray();
    }

    /** Answers one CCID message (power on, or an APDU in an XfrBlock) with a DataBlock. */
    private byte[] exchange(byte[] message) {
        // Any message other than an XfrBlock gets the ATR in a DataBlock here. A CCID reader gives
        // the ATR only for power on, and answers GetSlotStatus or PowerOff with a SlotStatus
        // message.
        byte[] data = message[0] == 0x6f ? answer(Arrays.copyOfRange(message, 10, message.length)) : ATR;
        byte[] reply = new byte[10 + data.length];
        reply[0] = (byte) 0x80;
        reply[1] = (byte) data.length;
        reply[2] = (byte) (data.length >> 8);
        reply[6] = message[6];
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }

    /** RFC 4226 dynamic truncation: the digit count, then 31 bits picked by the hash's last nibble. */
    private static byte[] truncate(byte[] hash, int digits) {
        byte[] truncated = new byte[5];
        truncated[0] = (byte) digits;
        System.arraycopy(hash, hash[hash.length - 1] & 0x0f, truncated, 1, 4);
        truncated[1] &= 0x7f;
        return truncated;
    }

    private static final class Account {
        final String name;
        final byte[] secret;
        final int digits;

        Account(String name, byte[] secret, int digits) {
            this.name = name;
            this.secret = secret;
            this.digits = digits;
        }
    }

    private static Map<Byte, byte[]> parseTags(byte[] data, int offset, int end) {
        Map<Byte, byte[]> tags = new HashMap<>();
        while (offset + 1 < end) {
            int length = data[offset + 1] & 0xff;
            tags.put(data[offset], Arrays.copyOfRange(data, offset + 2, offset + 2 + length));
            offset += 2 + length;
        }
        return tags;
    }

    private static void writeTag(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] hmacSha1(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ISO-DEP connection to a stand-in key's tag; other tags keep Robolectric's answers. */
    @Implements(IsoDep.class)
    public static class Nfc extends ShadowIsoDep {
        private OathKey key;

        @Implementation
        protected void __constructor__(Tag tag) {
            key = KEYS.get(Arrays.toString(tag.getId()));
        }

        @Implementation
        protected byte[] transceive(byte[] apdu) throws IOException {
            return key != null ? key.answer(apdu) : super.transceive(apdu);
        }
    }

    /** The bulk transfers to a stand-in key's smart card interface; other devices keep Robolectric's. */
    @Implements(UsbDeviceConnection.class)
    public static class Usb extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection connection;
        private byte[] reply;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
            OathKey key = KEYS.get(device.getDeviceName());
            if (key == null) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                reply = key.exchange(Arrays.copyOf(buffer, length));
                return length;
            }
            // The length argument is ignored: the whole last reply is copied into the buffer,
            // where a real bulk read fills at most length bytes.
            System.arraycopy(reply, 0, buffer, 0, reply.length);
            return reply.length;
        }
    }
}
