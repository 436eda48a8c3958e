/*
 * Encrypts and decrypts text with the fixed history key and IV; decryptWithKey takes any other key
 * and IV, and all three build their cipher through bytes16.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over Base64 text. A key or IV string's UTF-8 bytes, padded with zeros or
 * cut to 16, make the key or IV.
 */
public class CryptoUtils {
	private static final String HISTORY_KEY = "<HISTORY_KEY>";
	private static final String HISTORY_IV = "<HISTORY_IV>";

	public static String encrypt(String data) throws Exception {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, HISTORY_KEY, HISTORY_IV).doFinal(data.getBytes(StandardCharsets.UTF_8));
		// NO_WRAP yields one line without line breaks; decoding with DEFAULT reads it back.
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String decrypt(String data) throws Exception {
		return decryptWithKey(data, HISTORY_KEY, HISTORY_IV);
	}

	public static String decryptWithKey(String data, String key, String iv) throws Exception {
		// A wrong key, wrong IV or corrupted text usually fails the padding check and throws.
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(data, Base64.DEFAULT));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, String iv) throws Exception {
		// A new Cipher on every call, so no cipher state is shared between calls or threads.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(bytes16(key), "AES"), new IvParameterSpec(bytes16(iv)));
		return cipher;
	}

	private static byte[] bytes16(String text) {
		// Counts UTF-8 bytes, not characters, so cutting at 16 can split a multi-byte character.
		return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), 16);
	}
}
