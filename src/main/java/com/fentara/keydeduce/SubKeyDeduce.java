/*
 * Derives a key from a master key and input data. The left half is the data put through two-key
 * triple-DES (encrypt, decrypt, encrypt) under the two halves of the master key. The right half is
 * the same on the bitwise complement of the data, so the halves differ. main derives a key from
 * one sample number, then uses the hex of that result as the master key for a second.
 */
package com.fentara.keydeduce;

import com.fentara.cryptography.arithmetic.descrypt.DESDecrypt;
import com.fentara.cryptography.arithmetic.descrypt.DESEncrypt;
import com.fentara.util.Util;

import org.bouncycastle.util.encoders.Hex;

public class SubKeyDeduce {

	public static byte[] getSubKey(byte[] mpk, byte[] data) {
		if (mpk == null || data == null) {
			return null;
		}
		byte[] subkeyleft = deduceLeftKey(mpk, data);
		byte[] subkeyright = deduceRightKey(mpk, data);
		byte[] result = new byte[subkeyleft.length + subkeyright.length];
		System.arraycopy(subkeyleft, 0, result, 0, subkeyleft.length);
		// The right half is written at the end of result, which assumes both halves have the same
		// length.
		System.arraycopy(subkeyright, 0, result, result.length
				- subkeyleft.length, subkeyleft.length);
		return result;
	}

	private static byte[] deduceLeftKey(byte[] mpk, byte[] data) {
		// The master key is split into two equal halves, so a 16-byte key gives two 8-byte DES
		// keys.
		int mpknum = mpk.length / 2;
		byte[] leftmpk = new byte[mpknum];
		byte[] rightmpk = new byte[mpknum];
		System.arraycopy(mpk, 0, leftmpk, 0, leftmpk.length);
		System.arraycopy(mpk, mpk.length - leftmpk.length, rightmpk, 0,
				rightmpk.length);
		byte[] subkey = DESEncrypt.doDESEncrypt(leftmpk,data);
		subkey = DESDecrypt.doDESDecrypt(rightmpk, subkey);
		subkey = DESEncrypt.doDESEncrypt(leftmpk, subkey);
		return subkey;
	}

	// right half is derived from the bitwise complement of the data
	private static byte[] deduceRightKey(byte[] mpk, byte[] data) {
		byte[] newdata = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Each byte is inverted, e.g. 0x0F becomes 0xF0, before the same derivation as the
			// left half.
			newdata[i] = (byte) (~data[i]);
		} 
		return deduceLeftKey(mpk, newdata);
	}

	public static void main(String[] args) {
		byte[] mamk = Util.HexString2Bytes("11223344556677888877665544332211");
		String usercardno="0401000000030573";
		String fiscalno="0000000000007386";
		byte[] usercardnobyte = Util.HexString2Bytes(usercardno);
		byte[] fiscalnobyte = Util.HexString2Bytes(fiscalno);
		System.out.println("用户卡DAMK: "+new String(Hex.encode(getSubKey(mamk,usercardnobyte))).toUpperCase());
		System.out.println("税控卡DAMK: "+new String(Hex.encode(getSubKey(Util.HexString2Bytes(new String(Hex.encode(getSubKey(mamk,usercardnobyte)))),fiscalnobyte))).toUpperCase());

	}

}
