package com.fentara.mac;

import com.fentara.cryptography.arithmetic.descrypt.DESDecrypt;
import com.fentara.cryptography.arithmetic.descrypt.DESEncrypt;

/**
 * The 4-byte PBOC MAC of a command (ISO 9797-1 MAC algorithm 3 with a 16-byte key).
 */
public class GetMac {

	private static GetMac instance = null;

	private GetMac() {}

	public static GetMac getInstance() {
		if (instance == null) {
			instance = new GetMac();
		}
		return instance;
	}

	/**
	 * The start value is the random followed by zero bytes to 8. The data gets 0x80 and zero
	 * bytes to a multiple of 8, always. The blocks are chained with DES under the key's left 8
	 * bytes; a 16-byte key then deciphers the last value with its right 8 bytes and enciphers it
	 * again with the left 8.
	 */
	public static byte[] doGetMAC(byte[] random, byte[] key, byte[] data) {
		byte[] lkey = new byte[8];
		System.arraycopy(key, 0, lkey, 0, 8);

		byte[] value = new byte[8];
		System.arraycopy(random, 0, value, 0, random.length);

		byte[] padded = new byte[(data.length / 8 + 1) * 8];
		System.arraycopy(data, 0, padded, 0, data.length);
		padded[data.length] = (byte) 0x80;

		for (int i = 0; i < padded.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				value[j] ^= padded[i + j];
			}
			value = DESEncrypt.doDESEncrypt(lkey, value);
		}

		if (key.length == 16) {
			byte[] rkey = new byte[8];
			System.arraycopy(key, 8, rkey, 0, 8);
			value = DESDecrypt.doDESDecrypt(rkey, value);
			value = DESEncrypt.doDESEncrypt(lkey, value);
		}

		byte[] mac = new byte[4];
		System.arraycopy(value, 0, mac, 0, 4);
		return mac;
	}
}
