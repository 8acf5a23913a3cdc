// Stand-in for the crypto library's key holder (outside code that can't be had here).
package org.qwcastle.crypto.params;

public class KeyParameter
{
    private final byte[] key;

    public KeyParameter(byte[] key)
    {
        this.key = key.clone();
    }

    public byte[] getKey()
    {
        return key.clone();
    }
}
