package com.fentara.util;

import java.util.ResourceBundle;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hex text and bytes. Every field offset in the card readers counts two characters a byte.
 */
public class Util {

	// "0A1b" gives {0x0A, 0x1B}: either case, two characters a byte
	public static byte[] HexString2Bytes(String hex) {
		return Hex.decode(hex);
	}

	// upper case, two characters a byte: {0x0A, 0x1B} gives "0A1B"
	public static String toHexString(byte[] bytes) {
		return Hex.toHexString(bytes).toUpperCase();
	}

	// a card secret of card.properties on the classpath: "pin", "key", "machinekey", "mackey", "mamk"
	public static String setting(String name) {
		return ResourceBundle.getBundle("card").getString(name);
	}
}
