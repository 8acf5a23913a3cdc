/*
 * Encrypts one message with AES-GCM and returns the 16-byte tag followed by the ciphertext. Each
 * call starts a fresh cipher with the current IV and then takes tag bytes 4 to 15 as the next IV,
 * so both ends must handle messages in the same order.
 */
package com.brivilio.qwha;

import java.util.Random;

import org.qwcastle.crypto.InvalidCipherTextException;
import org.qwcastle.crypto.engines.AESEngine;
import org.qwcastle.crypto.modes.GCMBlockCipher;
import org.qwcastle.crypto.params.AEADParameters;
import org.qwcastle.crypto.params.KeyParameter;

public final class QWHACryptoCTXEnc
{

	private static final int BLOCK_SIZE = 16;
	private static final int IV_BYTES = 12;
	private static final int MAC_BYTES = 16;
	private static final int MAC_SIZE = MAC_BYTES * 8;
	private Random rand = new Random();
	private KeyParameter key;
	private byte[] iv;
	private byte[] aad;
	
	private byte[] buffer;
	
	
	public
	QWHACryptoCTXEnc(byte[] keyBytes, byte[] AAD, byte[] IV)
	{
		this.key = new KeyParameter(keyBytes);
		
		iv = new byte[IV.length];
		System.arraycopy(IV, 0, iv, 0, IV.length);
		
		aad = new byte[AAD.length];
		if(AAD.length > 0)
			System.arraycopy(AAD, 0, aad, 0, AAD.length);
		
		buffer = new byte[32];
	}
	
		public
		byte[] encrypt(byte[] data, int length) throws IllegalStateException, org.qwcastle.crypto.InvalidCipherTextException
		{
			
			AEADParameters params = new AEADParameters(key, MAC_SIZE, iv, aad);
			
			
			GCMBlockCipher gcm = new GCMBlockCipher(new AESEngine());
			gcm.init(true, params);
			
			int offIn;
			int nEnc;
			int nRemain;
			// data must hold length + 8 plaintext bytes and have room for at least 16; shorter
			// input is padded with random bytes. Example: length = 3 gives encodeLen 11, random
			// bytes 11 to 15 and a 32-byte result.
			int encodeLen = length + 8;
			int actualEncodeLen = Math.max(BLOCK_SIZE, encodeLen);
			
			// Add padding
			
			for(int i = encodeLen; i < actualEncodeLen; i++) {
			    data[i] = (byte) rand.nextInt(256);
			}
			
			int retLength = actualEncodeLen + BLOCK_SIZE;
			// leave enough space for MAC
			byte[] ret = new byte[retLength];
			
			offIn = 0;
			nEnc = actualEncodeLen;
			int offOut = gcm.processBytes(data, offIn, nEnc, ret, BLOCK_SIZE);
			// buffer receives any held-back ciphertext followed by the tag, which occupies the
			// last 16 of the nRemain bytes.
			nRemain = gcm.doFinal(buffer, 0);
			if(nRemain > BLOCK_SIZE)
			{
				System.arraycopy(buffer, 0, ret, offOut + BLOCK_SIZE, nRemain - BLOCK_SIZE);
			}
			//copy out MAC
			System.arraycopy(buffer, nRemain - BLOCK_SIZE, ret, 0, BLOCK_SIZE);
			
			//copy out staring IV
			System.arraycopy(ret, 4, iv, 0, IV_BYTES);			
			
			return ret;
		}
		
}
