// Stand-in for the crypto library's GCM mode (outside code that can't be had here); AES-CTR and
// AES-GCM come from the JDK's javax.crypto.
package org.qwcastle.crypto.modes;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.qwcastle.crypto.InvalidCipherTextException;
import org.qwcastle.crypto.engines.AESEngine;
import org.qwcastle.crypto.params.AEADParameters;

/**
 * GCM with a 12-byte nonce, as a stream: processBytes gives its output at once in both
 * directions. Encryption's doFinal writes the tag after the ciphertext. Decryption expects no
 * tag in its input: doFinal writes only what plaintext remains, and getMac() then gives the tag
 * computed over the ciphertext, for the caller to compare with the one it received.
 */
public class GCMBlockCipher
{
    private final AESEngine engine;
    private boolean forEncryption;
    private SecretKeySpec key;
    private byte[] nonce;
    private int macBits;
    private byte[] aad;
    private Cipher ctr;
    private ByteArrayOutputStream plaintext;
    private byte[] mac;

    public GCMBlockCipher(AESEngine engine)
    {
        this.engine = engine;
    }

    public void init(boolean forEncryption, AEADParameters params)
    {
        this.forEncryption = forEncryption;
        this.nonce = params.getNonce();
        if (nonce.length != 12) {
            throw new IllegalArgumentException("GCM needs a 12-byte nonce here.");
        }
        this.key = new SecretKeySpec(params.getKey().getKey(), engine.getAlgorithmName());
        this.macBits = params.getMacSize();
        this.aad = params.getAssociatedText();
        this.plaintext = new ByteArrayOutputStream();
        this.mac = null;
        // GCM's key stream is CTR from the counter block nonce || 2 (nonce || 1 masks the tag).
        byte[] counter = new byte[16];
        System.arraycopy(nonce, 0, counter, 0, 12);
        counter[15] = 2;
        try {
            ctr = Cipher.getInstance(engine.getAlgorithmName() + "/CTR/NoPadding");
            ctr.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
    {
        byte[] result = ctr.update(in, inOff, len);
        int n = result == null ? 0 : result.length;
        if (n > 0) {
            System.arraycopy(result, 0, out, outOff, n);
        }
        if (forEncryption) {
            plaintext.write(in, inOff, len);
        } else if (n > 0) {
            plaintext.write(result, 0, n);
        }
        return n;
    }

    public int doFinal(byte[] out, int outOff) throws IllegalStateException, InvalidCipherTextException
    {
        try {
            byte[] rest = ctr.doFinal();
            if (!forEncryption) {
                plaintext.write(rest, 0, rest.length);
            }
            // The tag of GCM over the whole plaintext is the tag over the ciphertext in hand.
            Cipher gcm = Cipher.getInstance(engine.getAlgorithmName() + "/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(macBits, nonce));
            if (aad.length > 0) {
                gcm.updateAAD(aad);
            }
            byte[] sealed = gcm.doFinal(plaintext.toByteArray());
            mac = new byte[macBits / 8];
            System.arraycopy(sealed, sealed.length - mac.length, mac, 0, mac.length);
            System.arraycopy(rest, 0, out, outOff, rest.length);
            if (!forEncryption) {
                return rest.length;
            }
            System.arraycopy(mac, 0, out, outOff + rest.length, mac.length);
            return rest.length + mac.length;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getMac()
    {
        return mac.clone();
    }
}
