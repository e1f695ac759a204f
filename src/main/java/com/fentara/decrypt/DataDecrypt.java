/*
 * Decrypts data 8 bytes at a time, with single DES under an 8-byte key or two-key triple-DES under
 * a 16-byte key, built from the DESDecrypt and DESEncrypt block calls. It reverses the block order
 * DataEncrypt uses. Any padding added at encryption stays in the output.
 */
package com.fentara.decrypt;

import com.fentara.cryptography.arithmetic.descrypt.DESDecrypt;
import com.fentara.cryptography.arithmetic.descrypt.DESEncrypt;

import java.io.ByteArrayInputStream;

public class DataDecrypt {

	private static DataDecrypt instance = null;

	private DataDecrypt() {}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static DataDecrypt getInstance() {
		if (instance == null) {
			instance = new DataDecrypt();
		}
		return instance;
	}

	public byte[] doDataDecrypt(byte[] key, byte[] data) {
		// A null key or null data, or a key of any length other than 8 or 16, prints a message and
		// returns null instead of throwing.
		if (key == null || data == null) {
			System.out.println("所需数据不全");
			return null;
		}
		if (key.length == 8) {
			return decryptDataByDes(key, data);
		} else if (key.length == 16) {
			return decryptDataBy3Des(key, data);
		} else {
			System.out.println("密钥长度错误");
			return null;
		}
	}

	/**
	 * Rounds up to whole 8-byte blocks: 13 bytes give 2, 16 give 2 and 0 give 0.
	 */
	private int getDataBlocks(int datalength) {
		int blocks = datalength % 8;
		if (blocks != 0) {
			blocks = datalength / 8 + 1;
		} else {
			blocks = datalength / 8;
		}
		return blocks;
	}

	private byte[] decryptDataByDes(byte[] key, byte[] encrypteddata) {
		int blocks = getDataBlocks(encrypteddata.length);

		byte[] result = new byte[blocks * 8];

		ByteArrayInputStream bis = new ByteArrayInputStream(encrypteddata);
		byte[] decryptdata = null;
		int i = 0;
		byte tmpdata[] = new byte[8];
		while (bis.read(tmpdata, 0, 8) != -1) {
			decryptdata = DESDecrypt.doDESDecrypt(key, tmpdata);
			System.arraycopy(decryptdata, 0, result, i++ * 8, 8);
		}

		return result;
	}

	private byte[] decryptDataBy3Des(byte[] key, byte[] encrypteddata) {
		byte[] lseckey = new byte[8];
		byte[] rseckey = new byte[8];

		// Key bytes 0–7 form the left half and bytes 8–15 the right; each block goes decrypt-left,
		// encrypt-right, decrypt-left, the inverse of DataEncrypt's encrypt-left, decrypt-right,
		// encrypt-left.
		System.arraycopy(key, 0, lseckey, 0, lseckey.length);
		System.arraycopy(key, key.length - lseckey.length, rseckey, 0,
				rseckey.length);

		byte[] result = new byte[encrypteddata.length];

		ByteArrayInputStream bis = new ByteArrayInputStream(encrypteddata);
		byte[] tmpdata = new byte[8];
		byte[] decryptdata = null;
		int i = 0;
		while (bis.read(tmpdata, 0, 8) != -1) {
			decryptdata = DESDecrypt.doDESDecrypt(lseckey, tmpdata);
			decryptdata = DESEncrypt.doDESEncrypt(rseckey, decryptdata);
			decryptdata = DESDecrypt.doDESDecrypt(lseckey, decryptdata);
			System.arraycopy(decryptdata, 0, result, i++ * 8, 8);
			tmpdata = new byte[8];
		}
		return result;
	}

}
