/*
 * Round-trips records through a QWHACryptoCTXEnc and a QWHACryptoCTXDec built from the same key
 * and IV. seal builds the plain frame and encrypts it; open decrypts a 32-byte first block, then
 * the rest. Records must be opened in the order they were sealed, on one encoder and decoder pair,
 * because every record moves the IV on. The last test checks that a changed record is refused.
 */
package com.brivilio.qwha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivilio.qwframework.QWBitConverter;

import java.util.Arrays;

import org.junit.Test;
import org.qwcastle.crypto.InvalidCipherTextException;

public class CryptoRecordTest {

    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    static {
        // Fills the key with a fixed pattern so every run uses the same bytes.
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = (byte) (i * 7 + 3);
        }
    }

    /** Frames the payload as the AES client does and encrypts it. */
    static byte[] seal(QWHACryptoCTXEnc enc, byte[] payload) throws Exception {
        // The frame is the payload length twice as 4-byte values, then the payload, padded to at
        // least 16 bytes. 5 bytes give 16, and 77 give 85.
        byte[] data = new byte[Math.max(16, payload.length + 8)];
        QWBitConverter.copyBytes(payload.length, data, 0);
        QWBitConverter.copyBytes(payload.length, data, 4);
        System.arraycopy(payload, 0, data, 8, payload.length);
        return enc.encrypt(data, payload.length);
    }

    /** Reads a record back as the AES client does: the 32-byte first block, then the rest. */
    static byte[] open(QWHACryptoCTXDec dec, byte[] record) throws Exception {
        byte[] firstBlockEnc = Arrays.copyOf(record, 32);
        byte[] firstBlockDec = new byte[16];
        int length = dec.decryptHeader(firstBlockEnc, firstBlockDec);
        // decLen counts the frame bytes beyond the first 16. For 77 bytes it is 69, read from
        // record offset 32. For 5 bytes it is −3, so the first block holds the whole frame and
        // decrypt gets no rest.
        int decLen = length + 8 - 16;
        byte[] plain = firstBlockDec;
        if (decLen > 0) {
            plain = new byte[decLen + 16];
            System.arraycopy(firstBlockDec, 0, plain, 0, 16);
            dec.decrypt(firstBlockEnc, Arrays.copyOfRange(record, 32, 32 + decLen), plain);
        } else {
            dec.decrypt(firstBlockEnc, null, firstBlockDec);
        }
        // The payload starts after the 8-byte length header.
        return Arrays.copyOfRange(plain, 8, 8 + length);
    }

    @Test
    public void recordsReadBackInOrderAndIvMovesOn() throws Exception {
        QWHACryptoCTXEnc enc = new QWHACryptoCTXEnc(KEY, new byte[0], IV);
        QWHACryptoCTXDec dec = new QWHACryptoCTXDec(KEY, new byte[0], IV);
        byte[] small = {42, 43, 44, 45, 46};
        byte[] large = new byte[77];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) i;
        }
        byte[] first = seal(enc, small);
        // Each record is its frame length plus 16: 16 + 16 = 32 here and 16 + 85 below.
        assertEquals(32, first.length);
        assertArrayEquals(small, open(dec, first));
        byte[] second = seal(enc, large);
        assertEquals(16 + 85, second.length);
        assertArrayEquals(large, open(dec, second));
        // The same payload again gives another record, since the IV has moved on.
        byte[] third = seal(enc, small);
        // Bytes 16 to 32 of two records with equal payloads must differ.
        assertEquals(false, Arrays.equals(Arrays.copyOfRange(first, 16, 32), Arrays.copyOfRange(third, 16, 32)));
        assertArrayEquals(small, open(dec, third));
        assertArrayEquals(large, open(dec, seal(enc, large)));
    }

    @Test
    public void changedTagIsRefused() throws Exception {
        QWHACryptoCTXEnc enc = new QWHACryptoCTXEnc(KEY, new byte[0], IV);
        QWHACryptoCTXDec dec = new QWHACryptoCTXDec(KEY, new byte[0], IV);
        byte[] record = seal(enc, new byte[40]);
        // Flipping one bit of byte 3 must make decryption throw InvalidCipherTextException.
        record[3] ^= 1;
        try {
            open(dec, record);
            fail("a changed tag must be refused");
        } catch (InvalidCipherTextException expected) {
        }
    }
}
