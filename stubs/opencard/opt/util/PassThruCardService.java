/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.opt.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Sends command bytes to the card as they are and hands back its reply.
 */
public class PassThruCardService {

	private final CardChannel channel;

	public PassThruCardService(CardChannel channel) {
		this.channel = channel;
	}

	public ResponseAPDU sendCommandAPDU(CommandAPDU command) throws CardTerminalException {
		ByteBuffer reply = ByteBuffer.allocate(258);
		try {
			int length = channel.transmit(ByteBuffer.wrap(command.getBytes()), reply);
			return new ResponseAPDU(Arrays.copyOf(reply.array(), length));
		} catch (CardException e) {
			throw new CardTerminalException(e.getMessage());
		}
	}
}
