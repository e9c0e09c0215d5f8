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
	private static final ThreadLocal cipherCache = new ThreadLocal<WeakReference<CipherHolder>>() {
		public WeakReference<CipherHolder> createCipherHolder(){
			try {
				Cipher cipher = Cipher.getInstance(CryptoConstants.TRANSFORMATION);
				return new WeakReference<CipherHolder>(new CipherHolder(cipher));
			} catch (Exception e) {
				Logger2.warn("SECURE", "failed to init thread local cipher: "+e.getMessage());
				return new WeakReference<CipherHolder>(null);
			}
		}

		@Override
		public WeakReference<CipherHolder> initialValue() {
			return createCipherHolder();
		}
	};

	public static String decrypt(String s, String tag) {
		if (s == null || tag == null) {
			return "";
		}
		try {
			byte[] decrypted = decryptFromBase64(s, tag, tag);
			return new String(decrypted, "UTF-8");
		} catch (Exception e) {
			androidx.appcompat.widget.c_2.r(e, new StringBuilder("failed to aes decrypt: "), "SECURE");
		}
		return "";
	}
	public static String encrypt(String s, String tag) {
		if (s == null || tag == null) {
			return "";
		}
		try {
			return encryptToBase64(s.getBytes("UTF-8"), tag, tag);
		} catch (Exception e) {
			androidx.appcompat.widget.c_2.r(e, new StringBuilder("failed to aes encrypt: "), "SECURE");
		}
		return "";
	}

	public static String encryptToBase64(byte[] bArr, String str, String str2) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (bArr == null || str == null || str2 == null) {
			return null;
		}
		return Base64.encodeToString(crypt(bArr, str, str2, true), Base64.NO_WRAP);
	}

	public static byte[] decryptFromBase64(String str, String str2, String str3) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (str == null || str2 == null || str3 == null) {
			return null;
		}
		return crypt(Base64.decode(str, Base64.NO_WRAP), str2, str3, false);
	}

	// Reuses a per-thread cipher and re-initializes it only when key, IV or mode change.
	public static byte[] crypt(byte[] bArr, String str, String str2, boolean z) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (bArr == null || str == null || str2 == null) {
			return null;
		}
		ThreadLocal threadLocal = cipherCache;
		WeakReference cipherHolderWeakRef = (WeakReference<CipherHolder>) threadLocal.get();
		CipherHolder holder = null;
		if (cipherHolderWeakRef != null) {
			holder = (CipherHolder) cipherHolderWeakRef.get();
		}
		if (holder == null || holder.cipher == null) {
			Cipher cipher = Cipher.getInstance(CryptoConstants.TRANSFORMATION);
			holder = new CipherHolder(cipher);
			threadLocal.set(new WeakReference(holder));
		}
		String h = str, h1 = str2;
		try {
			if (!TextUtils.equals(holder.key, h) || !TextUtils.equals(holder.iv, h1) || !Objects.equals(holder.encrypt, z)) {
				byte[] keyBytes = buildKey(str, "UTF-8");
				SecretKeySpec secretKey = new SecretKeySpec(keyBytes, CryptoConstants.ALGORITHM);
				IvParameterSpec iv = new IvParameterSpec(str2.getBytes("UTF-8"));
				holder.cipher.init(z ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, iv);
				holder.key = h;
				holder.iv = h1;
				holder.encrypt = z;
			}
			return holder.cipher.doFinal(bArr);
		} catch (Exception e) {
			threadLocal.remove();
			throw e;
		}
	}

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
	private static byte[] buildKey(String str, String str2) throws UnsupportedEncodingException {
		if (TextUtils.isEmpty(str)) {
			return new byte[0];
		}
		int length = str.length() / 2;
		byte[] firstPart = str.substring(0, length).getBytes(str2);
		byte[] secondPart = str.substring(length).getBytes(str2);
		byte[] keyBytes = new byte[firstPart.length + secondPart.length];
		System.arraycopy(firstPart, 0, keyBytes, 0, firstPart.length);
		System.arraycopy(secondPart, 0, keyBytes, firstPart.length, secondPart.length);
		return keyBytes;
	}
}
