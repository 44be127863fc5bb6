package com.dallator.eong.repository;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps repository passwords unreadable while the editor holds them: AES-GCM with a key made once
 * per run of the program; the text form is Base64 of the random nonce followed by the cipher
 * text. A text that was not made with this key does not decrypt (null).
 */
class PasswordCipher {

	private static final int NONCE_LENGTH = 12;
	private static SecretKey key;

	private static synchronized SecretKey getKey() throws GeneralSecurityException {
		if (key == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			key = generator.generateKey();
		}
		return key;
	}

	String encrypt(String password) {
		try {
			byte[] nonce = new byte[NONCE_LENGTH];
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, nonce));
			byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[NONCE_LENGTH + encrypted.length];
			System.arraycopy(nonce, 0, result, 0, NONCE_LENGTH);
			System.arraycopy(encrypted, 0, result, NONCE_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the password, or null if the text does not decrypt.
	 */
	String decrypt(String encrypted) {
		try {
			byte[] data = Base64.getDecoder().decode(encrypted.trim());
			if (data.length <= NONCE_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
			return new String(cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
