package com.ca.gateway.rest.commandline.command;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * Encrypts and decrypts arbitrary bytes with a key and initial vector that
 * are derived from a random salt.
 */
public final class CipherUtils {
	private static final Charset CHARSET = Charset.forName(decodeString(decodeChars("\036P^c`")));

	static private final SecureRandom RANDOM = new SecureRandom();

	private CipherUtils() {
	}

	/**
	 * Encrypts the data with a key and initial vector derived from a newly
	 * generated random salt.
	 * 
	 * @param unencrypted
	 *            Unencrypted data.
	 * @return The encoded salt followed by the encoded encrypted data.
	 */
	public static String encrypt(byte[] unencrypted) {
		try {
			byte[] saltBytes = new byte[8];
			RANDOM.nextBytes(saltBytes);
			String salt = base64UrlEncode(saltBytes);
			byte[] encrypted = encryptWithKey(deriveKey(salt), deriveIv(salt),
					unencrypted);

			return salt + "." + base64UrlEncode(encrypted);
		} catch (GeneralSecurityException | IOException e) {
			throw new RuntimeException(encodedStrings[7] + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts the string, which is expected to be the result of an encrypt()
	 * call.
	 * 
	 * @param encrypted
	 *            Encrypted data encoded using Base64url.
	 * @return The unencrypted data.
	 * @throws IOException
	 *             if the input is malformed or cannot be decrypted
	 */
	public static byte[] decrypt(String encrypted) throws IOException {
		try {
			String[] parts = encrypted.split(encodedStrings[3]);

			if (parts.length != 2) {
				throw new IOException(encodedStrings[2]);
			}

			String salt = parts[0];

			if (salt.length() < 1) {
				throw new IOException(encodedStrings[0]);
			}

			byte[] iv = deriveIv(salt);
			byte[] encryptedBytes = base64UrlDecode(parts[1]);

			if (encryptedBytes.length < 16) {
				throw new IOException(encodedStrings[4]);
			}

			return decryptWithKey(deriveKey(salt), iv, encryptedBytes);
		} catch (GeneralSecurityException e) {
			throw new IOException(encodedStrings[1] + e.getMessage(), e);
		}
	}

	/**
	 * Derives a 16-byte key from the digest of the salt and a fixed value.
	 */
	static Key deriveKey(String salt)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance(encodedStrings[11]);
		digest.update(salt.getBytes(CHARSET));
		digest.update(encodedStrings[12].getBytes(CHARSET));
		byte[] keyBytes = digest.digest();
		return new SecretKeySpec(keyBytes, 0, 16, encodedStrings[13]);
	}

	/** Derives a 16-byte initial vector from the digest of the salt. */
	private static byte[] deriveIv(String salt)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Initial vector
		MessageDigest digest = MessageDigest.getInstance(encodedStrings[10]);
		digest.update(salt.getBytes(CHARSET));
		byte[] ivBytes = digest.digest();
		byte[] initialVector = new byte[16];
		System.arraycopy(ivBytes, 0, initialVector, 0, 16);
		return initialVector;
	}

	/**
	 * Base64 encoding with '-' and '_' in place of '+' and '/'.
	 */
	static String base64UrlEncode(byte[] input) {
		return Base64.getEncoder().encodeToString(input).replace('+', '-')
				.replace('/', '_').replaceAll(encodedStrings[5], "");
	}

	/**
	 * Reverses base64UrlEncode, padding the input according to its length.
	 */
	static byte[] base64UrlDecode(String input) throws IOException {
		String b64 = input.replace('-', '+').replace('_', '/');

		switch (input.length() % 4) {
		case 0:
			break;
		case 1:
			b64 += encodedStrings[8];
			break;
		case 2:
			b64 += encodedStrings[9];
			break;
		default:
			break;
		}

		try {
			return Base64.getDecoder().decode(b64);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Creates a new cipher instance.
	 */
	static Cipher newCipher() throws NoSuchPaddingException,
			NoSuchAlgorithmException {
		return Cipher.getInstance(encodedStrings[6]);
	}

	static byte[] encryptWithKey(Key secretKey, byte[] initialVector, byte[] input)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, InvalidAlgorithmParameterException {
		Cipher cipher = newCipher();
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(
				initialVector), RANDOM);
		return cipher.doFinal(input);
	}

	static byte[] decryptWithKey(Key secretKey, byte[] initialVector, byte[] input)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {
		Cipher cipher = newCipher();
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(
				initialVector));
		return cipher.doFinal(input);
	}

	private static char[] decodeChars(String scrambled) {
		char[] arr = scrambled.toCharArray();
		if (arr.length < 2) {
			arr[0] = (char) (arr[0] ^ 88);
		}
		return arr;
	}

	private static String decodeString(char[] arr) {
		for (int i = 0, len = arr.length; len > i; i++) {
			arr[i] = (char) (arr[i] ^ (i % 5 == 0 ? 75
					: i % 5 == 1 ? 4 : i % 5 == 2 ? 24 : i % 5 == 3 ? 78 : 88));
		}

		return new String(arr).intern();
	}

	private static final String[] encodedStrings = {
			decodeString(decodeChars("\037l}n+*hln18$}#(?}")),
			decodeString(decodeChars("\010ev 7?$|+;9}h:bk")),
			decodeString(decodeChars("\037l}n=%gj7(?a|n,.|ln18$u/4-kj#=/")),
			decodeString(decodeChars("\027*")),
			decodeString(decodeChars("\037l}n=%gj7(?a|n<*pyn18$l!7kwp!*?")),
			decodeString(decodeChars("v/<")),
			decodeString(decodeChars("\012AKa\033\011G7\036\023\010W-\0369/`q ?")),
			decodeString(decodeChars("\010ev 7?$} ;9}h:bk")),
			decodeString(decodeChars("v9%")),
			decodeString(decodeChars("v9")),
			decodeString(decodeChars("\030LYcj~2")),
			decodeString(decodeChars("\030LYcj~2")),
			decodeString(decodeChars("9ak:u&ev/?.i} ,fgt'=%p7=9'p5%=2")),
			decodeString(decodeChars("\012AK")) };
}
