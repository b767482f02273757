/*
 * Encrypts with the standard JCE RSA/PKCS#1 cipher, using only the published Base64 modulus and
 * exponent, and checks that the provider decrypts the result. It then corrupts the ciphertext and
 * expects an empty result.
 */
package com.dortarix.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

public class RSAEncryptionProviderTest
{
	@Test
	public void decryptsWhatJceEncryptsUnderItsPublicKey() throws Exception
	{
		RSAEncryptionProvider rsa = new RSAEncryptionProvider(512);
		// Signum 1 reads the unsigned bytes as positive, matching how getModulus and getExponent
		// encode them.
		BigInteger modulus = new BigInteger(1, Base64.getDecoder().decode(rsa.getModulus()));
		BigInteger exponent = new BigInteger(1, Base64.getDecoder().decode(rsa.getExponent()));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
		byte[] desKey = { 1, 35, 69, 103, -119, -85, -51, -17 };
		byte[] block = cipher.doFinal(desKey);

		assertEquals(64, block.length);
		assertArrayEquals(desKey, rsa.decrypt(block));

		// Flipping bits in byte 10 garbles the decrypted block, so the padding check fails and
		// decrypt returns an empty array.
		block[10] ^= 0x55;
		assertEquals(0, rsa.decrypt(block).length);
	}
}
