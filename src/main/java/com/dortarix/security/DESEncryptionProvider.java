/*
 * Decrypts byte buffers with single DES in CBC mode with block padding. The constructor sets up
 * one cipher for decryption with the given key, and every decrypt call reuses it.
 */
package com.dortarix.security;

import com.dortarix.userinterface.Caption;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class DESEncryptionProvider
{
	private PaddedBufferedBlockCipher desCipher;
	private StringBuffer debugInfo = new StringBuffer();

	
	public static void main(String[] args)
	{
	}
	
	public DESEncryptionProvider(byte[] key)
	{
		this.desCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
		this.desCipher.init(false, new KeyParameter(key));
	}

	/**
	 * Decrypts the first length bytes of inBytes. Any failure, such as a length that is not a
	 * multiple of the 8-byte block or bad padding, is logged and yields an empty array rather than
	 * null.
	 */
	public byte[] decrypt(byte [] inBytes, int length)
	{
		byte [] decBytes = new byte[0];
		int outL = 0;
		try
		{
			// The buffer is sized for the worst case and doFinal strips the padding. For example,
			// 16 input bytes whose last block ends in 3 padding bytes give outL 13, and only those
			// 13 bytes are copied out.
			byte [] tmpBytes = new byte[this.desCipher.getOutputSize(length)];
			outL = this.desCipher.processBytes(inBytes, 0, length, tmpBytes, 0);
			outL += this.desCipher.doFinal(tmpBytes, outL);
			decBytes = new byte[outL];
			for (int i = 0; i < decBytes.length; i++)
			{
				decBytes[i] = tmpBytes[i];
			}
		}
		catch(Exception e)
		{
			Caption.printErr("Exception occured in desDecrypt: " + e.getMessage());
			e.printStackTrace();
		}
		
		return decBytes;
	}

	public String getDebugInfo() { return this.debugInfo.toString(); }
}
