/*
 * Stand-in for a card reader and card (a device that cannot be had here): a javax.smartcardio
 * provider of TerminalFactory "PC/SC" with one reader. The reader holds a card while the card
 * file named by the system property simcard.file exists. stubs/java.security puts this provider
 * in the place of the JDK's SunPCSC.
 */
package simcard;

import java.io.File;
import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class SimCardProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public SimCardProvider() {
		super("SimCard", "1.0", "card reader stand-in");
		put("TerminalFactory.PC/SC", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {

		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new Terminals();
		}
	}

	static class Terminals extends CardTerminals {

		private final Reader reader = new Reader();

		@Override
		public List<CardTerminal> list(State state) {
			boolean listed = state == State.ALL
					|| state == State.CARD_PRESENT && reader.isCardPresent()
					|| state == State.CARD_ABSENT && !reader.isCardPresent();
			return listed ? Collections.singletonList(reader) : Collections.emptyList();
		}

		@Override
		public boolean waitForChange(long timeout) throws CardException {
			return reader.waitFor(!reader.isCardPresent(), timeout);
		}
	}

	static class Reader extends CardTerminal {

		private static File cardFile() {
			String name = System.getProperty("simcard.file");
			return name == null ? null : new File(name);
		}

		@Override
		public String getName() {
			return "SimCard Reader 0";
		}

		@Override
		public Card connect(String protocol) throws CardException {
			if (!isCardPresent()) {
				throw new CardNotPresentException("no card in " + getName());
			}
			return new SimCard(cardFile(), "*".equals(protocol) ? "T=0" : protocol);
		}

		@Override
		public boolean isCardPresent() {
			File file = cardFile();
			return file != null && file.isFile();
		}

		@Override
		public boolean waitForCardPresent(long timeout) throws CardException {
			return waitFor(true, timeout);
		}

		@Override
		public boolean waitForCardAbsent(long timeout) throws CardException {
			return waitFor(false, timeout);
		}

		// polls the card file until the card is present (or absent); timeout 0 waits for ever
		boolean waitFor(boolean present, long timeout) throws CardException {
			long end = System.currentTimeMillis() + timeout;
			while (isCardPresent() != present) {
				if (timeout != 0 && System.currentTimeMillis() >= end) {
					return false;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new CardException(e);
				}
			}
			return true;
		}
	}
}
