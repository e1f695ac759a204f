/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.core.service;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import opencard.core.terminal.CardTerminalException;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.opt.util.PassThruCardService;

/**
 * The card in a reader. start opens the readers of javax.smartcardio's default TerminalFactory;
 * shutdown lets go of the card that waitForCard connected.
 */
public class SmartCard {

	private static CardTerminals terminals;
	private static Card connected;

	private final Card card;

	private SmartCard(Card card) {
		this.card = card;
	}

	public static void start() throws OpenCardPropertyLoadingException, CardServiceException,
			CardTerminalException, ClassNotFoundException {
		terminals = TerminalFactory.getDefault().terminals();
	}

	public static void shutdown() throws CardTerminalException {
		terminals = null;
		if (connected != null) {
			try {
				connected.disconnect(false);
			} catch (CardException e) {
				throw new CardTerminalException(e.getMessage());
			} finally {
				connected = null;
			}
		}
	}

	// null when no reader holds a card within the request's timeout
	public static SmartCard waitForCard(CardRequest request) throws CardTerminalException {
		try {
			CardTerminal terminal = request.terminal;
			if (terminal == null) {
				List<CardTerminal> list = terminals.list();
				if (list.isEmpty()) {
					return null;
				}
				terminal = list.get(0);
			}
			if (!terminal.waitForCardPresent(request.timeout * 1000L)) {
				return null;
			}
			connected = terminal.connect("*");
			return new SmartCard(connected);
		} catch (CardException e) {
			throw new CardTerminalException(e.getMessage());
		}
	}

	public Object getCardService(Class<?> service, boolean block)
			throws ClassNotFoundException, CardServiceException {
		if (service != PassThruCardService.class) {
			throw new ClassNotFoundException(service.getName());
		}
		return new PassThruCardService(card.getBasicChannel());
	}
}
