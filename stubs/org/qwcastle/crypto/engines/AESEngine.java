// Stand-in for the crypto library's AES engine (outside code that can't be had here); the
// cipher work is handed on to the JDK's javax.crypto.
package org.qwcastle.crypto.engines;

/**
 * Names the block cipher that a mode of operation runs on.
 */
public class AESEngine
{
    public String getAlgorithmName()
    {
        return "AES";
    }
}
