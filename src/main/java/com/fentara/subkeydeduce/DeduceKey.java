package com.fentara.subkeydeduce;

import com.fentara.MamkBo;
import com.fentara.keydeduce.SubKeyDeduce;
import com.fentara.util.Util;

/**
 * Derives the card keys from the master key (MamkBo) with SubKeyDeduce.
 */
public class DeduceKey {

	private static DeduceKey instance = null;

	private DeduceKey() {}

	public static DeduceKey getInstance() {
		if (instance == null) {
			instance = new DeduceKey();
		}
		return instance;
	}

	/**
	 * keytype 10: the user card key, derived from user_code. keytype 20: the fiscal card key,
	 * derived from that user card key and fiscal_card_no. Returns the key as upper-case hex text
	 * (32 characters), or null for any other keytype. Both numbers are hex; a code of more than
	 * 16 digits is cut to its rightmost 16, the 8 bytes a key is derived from.
	 */
	public byte[] doDeduce(String user_code, String fiscal_card_no, int keytype) {
		if (keytype != 10 && keytype != 20) {
			return null;
		}
		if (user_code.length() > 16) {
			user_code = user_code.substring(user_code.length() - 16);
		}
		byte[] mamk = Util.HexString2Bytes(new MamkBo().getMamk());
		byte[] key = SubKeyDeduce.getSubKey(mamk, Util.HexString2Bytes(user_code));
		if (keytype == 20) {
			key = SubKeyDeduce.getSubKey(key, Util.HexString2Bytes(fiscal_card_no));
		}
		return Util.toHexString(key).getBytes();
	}
}
