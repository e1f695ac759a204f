/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.core.terminal;

import java.util.Arrays;

/**
 * A card's reply: its data followed by the two status bytes.
 */
public class ResponseAPDU {

	private final byte[] apdu;

	public ResponseAPDU(byte[] apdu) {
		this.apdu = apdu;
	}

	public byte sw1() {
		return apdu[apdu.length - 2];
	}

	public byte sw2() {
		return apdu[apdu.length - 1];
	}

	// null when the reply is a status word alone
	public byte[] data() {
		return apdu.length == 2 ? null : Arrays.copyOf(apdu, apdu.length - 2);
	}
}
