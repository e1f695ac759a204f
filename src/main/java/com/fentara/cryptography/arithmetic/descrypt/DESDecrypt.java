package com.fentara.cryptography.arithmetic.descrypt;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES, ECB, no padding. Unlike DESedeDecrypt, trailing zero bytes are kept.
 */
public class DESDecrypt {

	public static byte[] doDESDecrypt(byte[] key, byte[] encryptdata) {

		SecretKey deskey = new SecretKeySpec(key, "DES");

		try {

			Cipher c1 = Cipher.getInstance("DES/ECB/NoPadding");

			c1.init(Cipher.DECRYPT_MODE, deskey);

			return c1.doFinal(encryptdata);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
