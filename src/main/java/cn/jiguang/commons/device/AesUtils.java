/*
 * Encrypts and decrypts strings and byte arrays with the cipher transformation named in
 * CryptoConstants, carrying ciphertext as Base64 with no line breaks. The string methods encrypt
 * and decrypt pass one key string as both key and IV to encryptToBase64 and decryptFromBase64,
 * which both funnel into crypt. crypt keeps one cipher per thread in a ThreadLocal behind a
 * WeakReference, so the cipher may be reclaimed and rebuilt between calls. A failed call removes
 * the thread's entry so that the next call starts fresh.
 */
package cn.jiguang.commons.device;

import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.commons.crypto.CryptoConstants;
import cn.jiguang.commons.logging.Logger2;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesUtils {
	/**
	 * The holder is only weakly reachable, so the garbage collector may clear it between calls;
	 * crypt checks for a cleared reference and rebuilds the holder.
	 */
	private static final ThreadLocal cipherCache = new ThreadLocal<WeakReference<CipherHolder>>() {
		public WeakReference<CipherHolder> createCipherHolder(){
			try {
				Cipher cipher = Cipher.getInstance(CryptoConstants.TRANSFORMATION);
				return new WeakReference<CipherHolder>(new CipherHolder(cipher));
			} catch (Exception e) {
				Logger2.warn("SECURE", "failed to init thread local cipher: "+e.getMessage());
				// An empty reference is stored instead of throwing. crypt then calls
				// Cipher.getInstance itself, so the same failure surfaces there as a checked
				// exception.
				return new WeakReference<CipherHolder>(null);
			}
		}

		@Override
		public WeakReference<CipherHolder> initialValue() {
			return createCipherHolder();
		}
	};

	/**
	 * Null input and every failure (bad Base64, wrong key, bad padding) give "", so an empty
	 * plaintext cannot be told apart from a failed decryption.
	 */
	public static String decrypt(String text, String key) {
		if (text == null || key == null) {
			return "";
		}
		try {
			// The key string also serves as the IV, matching encrypt.
			byte[] decrypted = decryptFromBase64(text, key, key);
			return new String(decrypted, "UTF-8");
		} catch (Exception e) {
			androidx.appcompat.widget.c_2.r(e, new StringBuilder("failed to aes decrypt: "), "SECURE");
		}
		return "";
	}
	/**
	 * Because the key also serves as the IV, the same text and key always produce the same Base64
	 * output.
	 */
	public static String encrypt(String text, String key) {
		if (text == null || key == null) {
			return "";
		}
		try {
			return encryptToBase64(text.getBytes("UTF-8"), key, key);
		} catch (Exception e) {
			androidx.appcompat.widget.c_2.r(e, new StringBuilder("failed to aes encrypt: "), "SECURE");
		}
		return "";
	}

	/**
	 * Null arguments give null rather than an exception; cipher and encoding failures are thrown
	 * to the caller.
	 */
	public static String encryptToBase64(byte[] data, String key, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (data == null || key == null || iv == null) {
			return null;
		}
		return Base64.encodeToString(crypt(data, key, iv, true), Base64.NO_WRAP);
	}

	public static byte[] decryptFromBase64(String base64, String key, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (base64 == null || key == null || iv == null) {
			return null;
		}
		// Base64.decode throws IllegalArgumentException on malformed input before the cipher is
		// touched.
		return crypt(Base64.decode(base64, Base64.NO_WRAP), key, iv, false);
	}

	// Reuses a per-thread cipher and re-initializes it only when key, IV or mode change.
	public static byte[] crypt(byte[] data, String key, String iv, boolean encrypt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (data == null || key == null || iv == null) {
			return null;
		}
		ThreadLocal threadLocal = cipherCache;
		WeakReference cipherHolderWeakRef = (WeakReference<CipherHolder>) threadLocal.get();
		CipherHolder holder = null;
		if (cipherHolderWeakRef != null) {
			holder = (CipherHolder) cipherHolderWeakRef.get();
		}
		// Covers a cleared weak reference and a holder left without a cipher by a failed
		// initialValue.
		if (holder == null || holder.cipher == null) {
			Cipher cipher = Cipher.getInstance(CryptoConstants.TRANSFORMATION);
			holder = new CipherHolder(cipher);
			threadLocal.set(new WeakReference(holder));
		}
		try {
			// Parameters are re-applied only when they differ from the last init. A new holder has
			// encrypt null, and Objects.equals(null, true) is false, so the first call on a holder
			// always initializes it.
			if (!TextUtils.equals(holder.key, key) || !TextUtils.equals(holder.iv, iv) || !Objects.equals(holder.encrypt, encrypt)) {
				byte[] keyBytes = buildKey(key, "UTF-8");
				SecretKeySpec secretKey = new SecretKeySpec(keyBytes, CryptoConstants.ALGORITHM);
				IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
				// After doFinal completes, the cipher is reset to its last init state, so later
				// calls with the same key, IV and mode can skip this block.
				holder.cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, ivSpec);
				// The holder records the parameters only after init succeeds, so a failed init
				// never marks them as applied.
				holder.key = key;
				holder.iv = iv;
				holder.encrypt = encrypt;
			}
			return holder.cipher.doFinal(data);
		} catch (Exception e) {
			// The cipher may be in an unknown state after a failure. Dropping the entry makes the
			// next call on this thread build a new one through initialValue.
			threadLocal.remove();
			throw e;
		}
	}

	/**
	 * Holds the key, IV and mode last applied to the cipher. All three stay null until the first
	 * init.
	 */
	public final static class CipherHolder {
		String key;
		String iv;
		Boolean encrypt;
		final Cipher cipher;
		public CipherHolder(Cipher cipher){
			this.cipher = cipher;
		}
	}

	// Key bytes are the two halves of the string, each encoded separately and then joined.
	private static byte[] buildKey(String key, String charsetName) throws UnsupportedEncodingException {
		// An empty key yields zero bytes. SecretKeySpec rejects that with
		// IllegalArgumentException, which crypt catches, clears and rethrows.
		if (TextUtils.isEmpty(key)) {
			return new byte[0];
		}
		// A 16-character key splits into characters 0–7 and 8–15. With an odd length such as 5,
		// the first part gets 2 characters and the second gets 3.
		int length = key.length() / 2;
		byte[] firstPart = key.substring(0, length).getBytes(charsetName);
		byte[] secondPart = key.substring(length).getBytes(charsetName);
		byte[] keyBytes = new byte[firstPart.length + secondPart.length];
		System.arraycopy(firstPart, 0, keyBytes, 0, firstPart.length);
		System.arraycopy(secondPart, 0, keyBytes, firstPart.length, secondPart.length);
		return keyBytes;
	}
}
