/*
 * Encrypts data with triple-DES in ECB mode without padding, under a 16- or 24-byte key. The
 * hex-string overload decodes key and data through Util, calls the byte overload and returns the
 * ciphertext as upper-case hex. main prints one sample.
 */
package com.fentara.cryptography.arithmetic.descrypt;

import com.fentara.util.Util;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class DESedeEncrypt{

	// the JDK's DESede takes only 24-byte keys; BouncyCastle's also takes two-key (16-byte) ones
	static { Security.addProvider(new BouncyCastleProvider()); }

	public static byte[] doDESedeEncrypt(byte[] keyBytes, byte[] databyte) {

		SecretKey deskey = new SecretKeySpec(keyBytes, "DESede");

		try {

			Cipher c1 = Cipher.getInstance("DESede/ECB/NoPadding");

			c1.init(Cipher.ENCRYPT_MODE, deskey);

			// Input must already be a multiple of 8 bytes; any other length, or a key the cipher
			// refuses, makes init or doFinal throw, and the method then returns null below.
			return c1.doFinal(databyte);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	public static String doDESedeEncrypt(String key, String data) {
		byte[] keyBytes = Util.HexString2Bytes(key);
		byte[] dataBytes = Util.HexString2Bytes(data);
		byte[] encryptdata = doDESedeEncrypt(keyBytes, dataBytes);
		// null when the cipher refused the key or data, as printed above
		return encryptdata == null ? null : new String(Hex.encode(encryptdata)).toUpperCase();
	}

	public static void main(String[] args) {
		String key = "11223344556677888877665544332211";
		String data = "0000000000888888";
		System.out.println(doDESedeEncrypt(key, data));

	}
}
