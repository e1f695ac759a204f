/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.core.service;

import javax.smartcardio.CardTerminal;

/**
 * What SmartCard.waitForCard waits for: a card in the given reader (null: the first reader),
 * for at most the timeout.
 */
public class CardRequest {

	public static final int ANYCARD = 1;

	final CardTerminal terminal;
	int timeout;

	public CardRequest(int wait, CardTerminal terminal, Class<?> service) {
		this.terminal = terminal;
	}

	// in seconds; 0 waits for ever
	public void setTimeout(int seconds) {
		timeout = seconds;
	}
}
