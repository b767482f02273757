/*
 * Generates a fresh RSA key pair for each instance and publishes only its public half, as Base64
 * modulus and exponent. The private half lives only inside a PKCS#1 v1.5 decoder. A peer encrypts
 * a short secret under the published key, and decrypt recovers it. Any failure is passed to
 * Caption.printErr and comes back as an empty array, not an exception.
 */
package com.dortarix.security;

import com.dortarix.userinterface.Caption;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.BigIntegers;

public class RSAEncryptionProvider
{
	private RSAKeyParameters publicKey;
	private PKCS1Encoding rsaCipher;

	public RSAEncryptionProvider(int bits)
	{
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		// Public exponent 65537. The last argument is the prime certainty. bits sets the modulus
		// size, so 512 gives 64-byte ciphertext blocks.
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), bits, 80));
		AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
		this.publicKey = (RSAKeyParameters) keyPair.getPublic();
		this.rsaCipher = new PKCS1Encoding(new RSAEngine());
		// false selects decryption. The key pair is not kept, so the private key is reachable only
		// through this cipher.
		this.rsaCipher.init(false, keyPair.getPrivate());
	}

	public String getModulus()
	{
		// Unsigned bytes carry no sign byte, so readers must rebuild a positive number, as in new
		// BigInteger(1, bytes).
		return Base64.getEncoder().encodeToString(BigIntegers.asUnsignedByteArray(this.publicKey.getModulus()));
	}

	public String getExponent()
	{
		return Base64.getEncoder().encodeToString(BigIntegers.asUnsignedByteArray(this.publicKey.getExponent()));
	}

	public byte[] decrypt(byte[] inBytes)
	{
		try
		{
			// A wrong block length or bad padding throws. Callers then get a zero-length array, so
			// an empty result means failure.
			return this.rsaCipher.processBlock(inBytes, 0, inBytes.length);
		}
		catch(Exception e)
		{
			Caption.printErr("Exception occured in rsaDecrypt: " + e.getMessage());
		}

		return new byte[0];
	}
}
