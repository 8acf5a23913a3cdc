// Stand-in for the crypto library's AEAD parameters (outside code that can't be had here).
package org.qwcastle.crypto.params;

/**
 * Key, tag size in bits, nonce and associated data of one AEAD operation.
 */
public class AEADParameters
{
    private final KeyParameter key;
    private final int macSize;
    private final byte[] nonce;
    private final byte[] associatedText;

    public AEADParameters(KeyParameter key, int macSize, byte[] nonce, byte[] associatedText)
    {
        this.key = key;
        this.macSize = macSize;
        this.nonce = nonce.clone();
        this.associatedText = associatedText == null ? new byte[0] : associatedText.clone();
    }

    public KeyParameter getKey()
    {
        return key;
    }

    public int getMacSize()
    {
        return macSize;
    }

    public byte[] getNonce()
    {
        return nonce.clone();
    }

    public byte[] getAssociatedText()
    {
        return associatedText.clone();
    }
}
