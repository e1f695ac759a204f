/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.core.terminal;

import java.util.Arrays;

/**
 * A command buffer of fixed size: setLength(0) empties it, append adds bytes at its end.
 */
public class CommandAPDU {

	private final byte[] buffer;
	private int length;

	public CommandAPDU(int size) {
		buffer = new byte[size];
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void append(byte[] bytes) {
		System.arraycopy(bytes, 0, buffer, length, bytes.length);
		length += bytes.length;
	}

	public byte[] getBytes() {
		return Arrays.copyOf(buffer, length);
	}
}
