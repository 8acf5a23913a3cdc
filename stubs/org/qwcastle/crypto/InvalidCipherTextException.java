// Stand-in for the crypto library's exception (outside code that can't be had here).
package org.qwcastle.crypto;

/**
 * Thrown when a record fails authentication.
 */
public class InvalidCipherTextException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidCipherTextException(String message)
    {
        super(message);
    }
}
