/*
 * Encrypts a byte array in 8-byte blocks, with single DES under an 8-byte key or two-key
 * triple-DES under a 16-byte key, built from the DESEncrypt and DESDecrypt block calls. A stream
 * cuts the input into blocks. Every block except the last is encrypted as is; the last is first
 * padded to 8 bytes. getInstance gives the shared object, and doDataEncrypt picks the path by key
 * length. main calls the triple-DES path directly on sample text.
 */
package com.fentara.encrypt;

import com.fentara.cryptography.arithmetic.descrypt.DESDecrypt;
import com.fentara.cryptography.arithmetic.descrypt.DESEncrypt;
import com.fentara.util.Util;

import java.io.ByteArrayInputStream;

import org.bouncycastle.util.encoders.Hex;

public class DataEncrypt {

	private static DataEncrypt instance = null;

	private DataEncrypt() {}

	public static DataEncrypt getInstance() {
		if (instance == null) {
			instance = new DataEncrypt();
		}
		return instance;
	}

	public byte[] doDataEncrypt(byte[] key, byte[] data) {
		// A null key or null data, or a key of any length other than 8 or 16, prints a message and
		// returns null instead of throwing.
		if (key == null || data == null) {
			System.out.println("所需数据不全");
			return null;
		}
		if (key.length == 8) {
			return encryptDataByDes(key, data);
		} else if (key.length == 16) {
			return encryptDataBy3Des(key, data);
		} else {
			System.out.println("密钥长度错误");
			return null;
		}
	}

	/**
	 * Ceiling of length over 8: 13 bytes are one full and one partial block, so 2. Empty data
	 * gives 0 blocks, so the loops never run and an empty result is returned.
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

	// pads the block to 8 bytes with 0x80 followed by zeros
	private byte[] fillLastDataBlock(byte[] datablock) {
		if (datablock == null) {
			return null;
		}
		byte[] result = null;
		byte[] fixbyte = new byte[8];
		fixbyte[0] = (byte) 0x80;
		// Both branches copy the data and then its missing 8 minus length bytes from 80 00 00…;
		// e.g. 5 bytes get 80 00 00 appended, 7 bytes get only 80, and a full 8-byte last block
		// gets nothing added.
		if ((1 + datablock.length) == 8) {
			result = new byte[8];
			System
					.arraycopy(datablock, 0, result, 0, datablock.length);
			System.arraycopy(fixbyte, 0, result, datablock.length, 1);
		} else {
			result = new byte[8];
			System.arraycopy(datablock, 0, result, 0, datablock.length);
			System.arraycopy(fixbyte, 0, result, datablock.length,
					8 - datablock.length);
		}
		return result;
	}

	private byte[] encryptDataByDes(byte[] key, byte[] data) {
		int blocks = getDataBlocks(data.length);

		byte[] result = new byte[blocks * 8];

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		byte[] encryptdata = null;
		for (int i = 0; i < blocks; i++) {
			byte[] tmpdata = null;
			if (i != blocks - 1) {
				tmpdata = new byte[8];
				bis.read(tmpdata, 0, 8);
				encryptdata = DESEncrypt.doDESEncrypt(key, tmpdata);
			} else {
				// The last block holds the remainder: for 13 bytes of data it takes 13 - 8 = 5
				// bytes here, and these are padded before encryption.
				tmpdata = new byte[data.length - (blocks - 1) * 8];
				bis.read(tmpdata, 0, tmpdata.length);
				byte[] filleddata = fillLastDataBlock(tmpdata);
				encryptdata = DESEncrypt.doDESEncrypt(key, filleddata);
			}
			System.arraycopy(encryptdata, 0, result, i * 8, 8);
		}

		return result;
	}

	private byte[] encryptDataBy3Des(byte[] key, byte[] data) {
		int blocks = getDataBlocks(data.length);
		byte[] lseckey = new byte[8];
		byte[] rseckey = new byte[8];

		// Key bytes 0–7 form the left half and bytes 8–15 the right; each block is encrypted under
		// the left half, decrypted under the right and encrypted under the left again.
		System.arraycopy(key, 0, lseckey, 0, lseckey.length);
		System
				.arraycopy(key, key.length - lseckey.length, rseckey, 0,
						rseckey.length);

		byte[] result = new byte[blocks * 8];

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		byte[] encryptdata = null;
		for (int i = 0; i < blocks; i++) {
			byte[] tmpdata = null;
			if (i != blocks - 1) {
				tmpdata = new byte[8];
				bis.read(tmpdata, 0, 8);
				encryptdata = DESEncrypt.doDESEncrypt(lseckey, tmpdata);
				encryptdata = DESDecrypt.doDESDecrypt(rseckey, encryptdata);
				encryptdata = DESEncrypt.doDESEncrypt(lseckey, encryptdata);
			} else {
				tmpdata = new byte[data.length - (blocks - 1) * 8];
				bis.read(tmpdata, 0, tmpdata.length);
				byte[] filleddata = fillLastDataBlock(tmpdata);
				encryptdata = DESEncrypt.doDESEncrypt(lseckey, filleddata);
				encryptdata = DESDecrypt.doDESDecrypt(rseckey, encryptdata);
				encryptdata = DESEncrypt.doDESEncrypt(lseckey, encryptdata);
			}
			System.arraycopy(encryptdata, 0, result, i * 8, 8);
		}

		return result;
	}

	public static void main(String args[]) {
		String data = "ABCDEF12";
		String key = "11223344556677888877665544332211";
		DataEncrypt de = new DataEncrypt();
		System.out.println(new String(Hex.encode(de.encryptDataBy3Des(Util.HexString2Bytes(key),
				data.getBytes()))));

	}

}
