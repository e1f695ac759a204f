/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.core.terminal;

import opencard.core.OpenCardException;

public class CardTerminalException extends OpenCardException {

	private static final long serialVersionUID = 1L;

	public CardTerminalException(String message) {
		super(message);
	}
}
