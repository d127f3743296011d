package nordpol.android;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for nordpol's ISO-DEP card (nordpol.android): a connected ISO 14443-4 tag that APDUs
 * are exchanged with, through Android's IsoDep.
 */
public final class AndroidCard implements Closeable {
    private final IsoDep isoDep;

    private AndroidCard(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    public static AndroidCard get(Tag tag) throws IOException {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            throw new IOException("The tag does not support ISO-DEP");
        }
        isoDep.connect();
        return new AndroidCard(isoDep);
    }

    public byte[] transceive(byte[] command) throws IOException {
        return isoDep.transceive(command);
    }

    @Override
    public void close() throws IOException {
        isoDep.close();
    }
}
