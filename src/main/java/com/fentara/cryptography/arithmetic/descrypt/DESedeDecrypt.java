/*
 * Decrypts data with triple-DES in ECB mode without padding, then trims trailing zero bytes from
 * the plaintext. The hex-string overload decodes key and ciphertext through Util, calls the byte
 * overload and returns the result as hex, or null when it fails. main runs it once on fixed sample
 * values.
 */
package com.fentara.cryptography.arithmetic.descrypt;

import com.fentara.util.Util;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DESedeDecrypt{

	// the JDK's DESede takes only 24-byte keys; BouncyCastle's also takes two-key (16-byte) ones
	static { Security.addProvider(new BouncyCastleProvider()); }

	public static byte[] doDESedeDecrypt(byte[] key, byte[] encryptdata) {

		SecretKey deskey = new SecretKeySpec(key, "DESede");

		byte[] decryptByte = null;

		try {

			Cipher c1 = Cipher.getInstance("DESede/ECB/NoPadding");

			// With NoPadding the ciphertext length must be a multiple of 8; otherwise doFinal
			// throws, the trace is printed and null is returned.
			c1.init(Cipher.DECRYPT_MODE, deskey);

			decryptByte = c1.doFinal(encryptdata);

			// strip trailing zero bytes
			int pos = 0;
			// Scans from the end for the last nonzero byte, e.g. 8 bytes ending 41 00 00 give pos
			// 6; if every byte is zero, pos stays 0 and an empty array results.
			for (int i = decryptByte.length - 1; i >= 0; i--) {
				if (decryptByte[i] != (byte) 0x00) {
					pos = i + 1;
					break;
				}
			}

			byte[] temp = new byte[pos];

			System.arraycopy(decryptByte, 0, temp, 0, pos);

			decryptByte = temp;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return decryptByte;
	}

	public static String doDESedeDecrypt(String key, String encryptText) {
		byte[] keyBytes = Util.HexString2Bytes(key);
		byte[] encryptdata = Util.HexString2Bytes(encryptText);
		byte[] decryptdata = doDESedeDecrypt(keyBytes, encryptdata);
		// null when the cipher refused the key or data, as printed above
		return decryptdata == null ? null : Util.toHexString(decryptdata);

	}

	public static void main(String arg[]) {
		String mi ="82D474A3B7B5996982D474A3B7B59969";
		String key ="12345678ABCDEF12";
		System.out.println(doDESedeDecrypt(key, mi));
	}

}
