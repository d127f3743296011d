/*
 * Runs the OATH applet protocol over any Transport. The constructor selects the applet and reads
 * its name, its version and, when present, a challenge that marks the key as locked. unlock
 * answers that challenge with HMAC-SHA1 under each stored handle until the key's own answer also
 * checks out. calculateCodes asks for every account's truncated response and formats each as a
 * digit string. All commands go through send, which gathers replies split under 61xx statuses, and
 * close hands off to the transport.
 */
package com.server.auditor.ssh.client.yubikey.oath;

import com.server.auditor.ssh.client.yubikey.KeyHandleStore;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletMissingException;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletSelectException;
import com.server.auditor.ssh.client.yubikey.exceptions.PasswordMissingException;
import com.server.auditor.ssh.client.yubikey.exceptions.UnsupportedAppletException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OATH applet of a hardware key, spoken to in APDUs over a transport (NFC or USB): selects the
 * applet, unlocks it with a stored password handle and calculates the time-based codes of all its
 * accounts.
 */
public class OathSession implements Closeable {

    /** Exchanges one APDU with the key. */
    public interface Transport extends Closeable {
        byte[] transceive(byte[] apdu) throws IOException;
    }

    private static final byte[] AID = {(byte) 0xa0, 0x00, 0x00, 0x05, 0x27, 0x21, 0x01};
    private static final byte NAME_TAG = 0x71;
    private static final byte CHALLENGE_TAG = 0x74;
    private static final byte RESPONSE_TAG = 0x75;
    private static final byte T_RESPONSE_TAG = 0x76;
    private static final byte VERSION_TAG = 0x79;
    private static final int SW_OK = 0x9000;

    private final KeyHandleStore keyHandleStore;
    private final Transport transport;
    private final byte[] id;
    /**
     * Non-null exactly while the key is locked: set from the select reply and cleared only by a
     * successful unlock.
     */
    private byte[] challenge;

    public OathSession(KeyHandleStore keyHandleStore, Transport transport)
            throws IOException, AppletMissingException, UnsupportedAppletException, AppletSelectException {
        this.keyHandleStore = keyHandleStore;
        this.transport = transport;
        // ISO 7816 SELECT by name: class 0, instruction 0xa4, P1 0x04, P2 0, then the AID's length
        // and bytes.
        byte[] select = new byte[5 + AID.length];
        select[1] = (byte) 0xa4;
        select[2] = 0x04;
        select[4] = (byte) AID.length;
        System.arraycopy(AID, 0, select, 5, AID.length);
        byte[] response = transport.transceive(select);
        int sw = statusWord(response);
        if (sw == 0x6a82) {
            throw new AppletMissingException("OATH applet not found");
        } else if (sw != SW_OK) {
            throw new AppletSelectException(String.format("Select failed: %04x", sw));
        }
        // The last two bytes are the status word, so only the bytes before them are parsed.
        Map<Byte, byte[]> tags = parseTags(response, 0, response.length - 2);
        byte[] version = tags.get(VERSION_TAG);
        // Both a missing version field and one whose first byte is 0 are rejected.
        if (version == null || version[0] == 0) {
            throw new UnsupportedAppletException("Unsupported OATH applet version");
        }
        // May be null if the reply has no name field; it keys the handle store and the password
        // exception.
        id = tags.get(NAME_TAG);
        challenge = tags.get(CHALLENGE_TAG);
    }

    public boolean isLocked() {
        return challenge != null;
    }

    /**
     * Tries each password handle stored for this key; without one that opens it, the exception
     * tells whether any was stored.
     */
    public void unlock() throws IOException, PasswordMissingException {
        java.util.Set<byte[]> handles = keyHandleStore.getHandles(id);
        for (byte[] handle : handles) {
            if (unlockWith(handle)) {
                challenge = null;
                return;
            }
        }
        // missing is true only for an empty set, so callers can tell "no handle stored" from
        // "every stored handle failed".
        throw new PasswordMissingException(id, handles.isEmpty());
    }

    private boolean unlockWith(byte[] key) throws IOException {
        // Mutual check: our HMAC of the key's challenge proves we hold the secret, and the key
        // must return the HMAC of these 8 fresh random bytes under the same secret.
        byte[] ours = new byte[8];
        new SecureRandom().nextBytes(ours);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeTag(data, RESPONSE_TAG, hmacSha1(key, challenge));
        writeTag(data, CHALLENGE_TAG, ours);
        byte[] response = send((byte) 0xa3, (byte) 0x00, data.toByteArray());
        // A rejected answer is a failed attempt, not an error, so unlock goes on to the next
        // handle.
        if (statusWord(response) != SW_OK) {
            return false;
        }
        byte[] theirs = parseTags(response, 0, response.length - 2).get(RESPONSE_TAG);
        // A reply without the response field gives null, which never equals the HMAC, so the
        // attempt fails.
        return Arrays.equals(theirs, hmacSha1(key, ours));
    }

    /**
     * The codes of every time-based account for the given 30-second step, each as a map with
     * "label" and "code". Accounts that need a touch or count events give no code.
     */
    public List<Map<String, String>> calculateCodes(long timestamp) throws IOException {
        // Written big-endian with no division, e.g. 0x0123 becomes 00 00 00 00 00 00 01 23.
        byte[] step = new byte[8];
        for (int i = 7; i >= 0; i--) {
            step[i] = (byte) timestamp;
            timestamp >>>= 8;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeTag(data, CHALLENGE_TAG, step);
        byte[] response = send((byte) 0xa4, (byte) 0x01, data.toByteArray());
        if (statusWord(response) != SW_OK) {
            throw new IOException(String.format("Calculate failed: %04x", statusWord(response)));
        }
        List<Map<String, String>> codes = new ArrayList<>();
        String label = null;
        int offset = 0;
        int end = response.length - 2;
        // A name field sets label and it carries over, so each response pairs with the latest name
        // before it.
        while (offset + 1 < end) {
            byte tag = response[offset];
            int length = response[offset + 1] & 0xff;
            byte[] value = Arrays.copyOfRange(response, offset + 2, offset + 2 + length);
            offset += 2 + length;
            if (tag == NAME_TAG) {
                label = new String(value, StandardCharsets.UTF_8);
            } else if (tag == T_RESPONSE_TAG && value.length == 5) {
                Map<String, String> entry = new HashMap<>();
                entry.put("label", label);
                entry.put("code", formatCode(value));
                codes.add(entry);
            }
        }
        return codes;
    }

    /** A truncated response: the digit count, then four bytes whose low 31 bits give the code. */
    static String formatCode(byte[] truncated) {
        int digits = truncated[0];
        // Masking with 0x7f keeps the value non-negative. Example: 06 8f 12 34 56 gives 0x0f123456
        // = 252851286, and 252851286 % 1000000 = 851286.
        int value = ((truncated[1] & 0x7f) << 24) | ((truncated[2] & 0xff) << 16)
                | ((truncated[3] & 0xff) << 8) | (truncated[4] & 0xff);
        String code = Integer.toString(value % (int) Math.pow(10, digits));
        StringBuilder padded = new StringBuilder();
        // Left-pads with zeros to the digit count, so 6 digits and value 12345 give 012345.
        for (int i = code.length(); i < digits; i++) {
            padded.append('0');
        }
        return padded.append(code).toString();
    }

    /** Sends a command and collects a response the key hands over in parts (status 61xx). */
    private byte[] send(byte instruction, byte p2, byte[] data) throws IOException {
        byte[] apdu = new byte[5 + data.length];
        apdu[1] = instruction;
        apdu[3] = p2;
        // One length byte, so data is limited to 255 bytes.
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        byte[] response = transport.transceive(apdu);
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        // While the status high byte is 0x61, the data part is kept and a 0xa5 command fetches the
        // next part. The last reply is kept whole, so the result ends with its status word.
        while ((statusWord(response) >> 8) == 0x61) {
            collected.write(response, 0, response.length - 2);
            response = transport.transceive(new byte[]{0x00, (byte) 0xa5, 0x00, 0x00});
        }
        collected.write(response, 0, response.length);
        return collected.toByteArray();
    }

    private static int statusWord(byte[] response) throws IOException {
        if (response == null || response.length < 2) {
            throw new IOException("No status from the key");
        }
        // Big-endian from the last two bytes, e.g. ... 90 00 gives 0x9000.
        return ((response[response.length - 2] & 0xff) << 8) | (response[response.length - 1] & 0xff);
    }

    private static Map<Byte, byte[]> parseTags(byte[] data, int offset, int end) {
        Map<Byte, byte[]> tags = new HashMap<>();
        // Each field is a tag byte, a length byte (0–255) and the value. A value is cut at end,
        // and a repeated tag keeps the later value; e.g. 79 03 01 02 03 maps 0x79 to {1, 2, 3}.
        while (offset + 1 < end) {
            int length = data[offset + 1] & 0xff;
            tags.put(data[offset], Arrays.copyOfRange(data, offset + 2, Math.min(end, offset + 2 + length)));
            offset += 2 + length;
        }
        return tags;
    }

    private static void writeTag(ByteArrayOutputStream out, byte tag, byte[] value) {
        out.write(tag);
        // write(int) keeps only the low 8 bits, so a value must be at most 255 bytes.
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] hmacSha1(byte[] key, byte[] message) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            // Wrapped so crypto failures reach callers as IOException, like transport failures.
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        transport.close();
    }
}
