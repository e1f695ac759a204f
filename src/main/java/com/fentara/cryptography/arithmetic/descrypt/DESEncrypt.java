package com.fentara.cryptography.arithmetic.descrypt;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES, ECB, no padding: the data must be whole 8-byte blocks.
 */
public class DESEncrypt {

	public static byte[] doDESEncrypt(byte[] key, byte[] data) {

		SecretKey deskey = new SecretKeySpec(key, "DES");

		try {

			Cipher c1 = Cipher.getInstance("DES/ECB/NoPadding");

			c1.init(Cipher.ENCRYPT_MODE, deskey);

			return c1.doFinal(data);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
