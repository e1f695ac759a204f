/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.core.util;

public class HexString {

	// two upper-case digits a byte, a space between bytes and a line break after every 16
	public static String hexify(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(i % 16 == 0 ? "\n" : " ");
			}
			sb.append(hexify(data[i]));
		}
		return sb.toString();
	}

	// two digits of the low byte
	public static String hexify(int value) {
		return String.format("%02X", value & 0xFF);
	}
}
