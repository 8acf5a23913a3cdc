/*
 * Decrypts one AES-GCM message in two calls on the same instance: decryptHeader starts a fresh
 * cipher and decrypts the first ciphertext block, whose plaintext holds the payload length twice,
 * then decrypt finishes and checks the 16-byte tag that leads the frame. On success, tag bytes 4
 * to 15 become the next IV, as QWHACryptoCTXEnc does.
 */
package com.brivilio.qwha;

import com.brivilio.qwframework.QWBitConverter;

import org.qwcastle.crypto.InvalidCipherTextException;
import org.qwcastle.crypto.engines.AESEngine;
import org.qwcastle.crypto.modes.GCMBlockCipher;
import org.qwcastle.crypto.params.AEADParameters;
import org.qwcastle.crypto.params.KeyParameter;

public class QWHACryptoCTXDec
{

	private static final int BLOCK_BYTES = 16;
	private static final int IV_BYTES = 12;
	private static final int MAC_BYTES = 16;
	private static final int MAC_BITS = MAC_BYTES * 8;
	private KeyParameter key;
	private byte[] iv;
	private byte[] aad;

	private GCMBlockCipher gcm;
	
	public
	QWHACryptoCTXDec(byte[] keyBytes, byte[] AAD, byte[] IV)
	{
		this.key = new KeyParameter(keyBytes);
		
		iv = new byte[IV.length];
		System.arraycopy(IV, 0, iv, 0, IV.length);
		
		aad = new byte[AAD.length];
		if(AAD.length > 0)
			System.arraycopy(AAD, 0, aad, 0, AAD.length);
	}

		public
		int decryptHeader(byte[] data, byte[] ret) throws Exception
		{
			
			AEADParameters params = new AEADParameters(key, MAC_BITS, iv, aad);
			
			
			gcm = new GCMBlockCipher(new AESEngine());
			gcm.init(false, params);
			
			gcm.processBytes(data, BLOCK_BYTES, BLOCK_BYTES, ret, 0);
			
			int length = QWBitConverter.toInt(ret, 0);
			int length2 = QWBitConverter.toInt(ret, 4);
			
			// Differing copies reject the message before the rest is read.
			if(length != length2)
			{
				throw new Exception("Authen error.");
			}
			
			return length;
		}
		
		public
		void decrypt(byte[] firstBlock, byte[] rest, byte[] ret) throws IllegalStateException, org.qwcastle.crypto.InvalidCipherTextException
		{
			// ret must already start with the decrypted header, since len is read from it.
			int len = QWBitConverter.toInt(ret, 0);

			// decrypt the rest of the data following the first block
			int decLen = len + 8 - BLOCK_BYTES;
			// decLen is the ciphertext past the first block: len = 20 gives 20 + 8 - 16 = 12 and a
			// 28-byte ret; len = 5 gives -3, so only doFinal runs.
			int nDec;
			if(decLen > 0)
			{
				assert ret.length == decLen + BLOCK_BYTES;
				nDec = gcm.processBytes(rest, 0, decLen, ret, BLOCK_BYTES);
			}
			else
				nDec = 0;
			gcm.doFinal(ret, BLOCK_BYTES + nDec);
			
			byte[] mac = gcm.getMac();
			
			for(int i = 0; i < BLOCK_BYTES; i++)
				if(firstBlock[i] != mac[i])
				{
					throw new org.qwcastle.crypto.InvalidCipherTextException( "Authen error");
				}
			
			System.arraycopy(firstBlock, 4, iv, 0, IV_BYTES);
		}
}
