/*
 * Stand-in for a card (a device that cannot be had here), held by the reader of SimCardProvider.
 * Its files live in a plain text file, one line a file or a record, and every write is saved back
 * to it:
 *   # a comment, kept at the top
 *   EF02 0101...    the binary content of file EF02, in hex
 *   EF05/1 3533...  record 1 of file EF05
 *   2F02            a file with no content
 * Commands: SELECT by file id (one flat set of ids; 3F00 always there; by name: 9000), READ
 * BINARY and READ RECORD (parts never written read as zeros, Le long), UPDATE BINARY and UPDATE
 * RECORD (CLA 04: the last 4 data bytes are a MAC and are dropped, unchecked), GET CHALLENGE and
 * C0F0 (Le random bytes), 800E (erase all files), 80E0 (create the file whose id is the first two
 * data bytes). An unknown file answers 6A82; every other command 9000.
 */
package simcard;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SimCard extends Card {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final byte[] OK = {(byte) 0x90, 0x00};
	private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};

	static class CardFile {
		byte[] binary = new byte[0];
		final TreeMap<Integer, byte[]> records = new TreeMap<>();
	}

	private final File file;
	private final String protocol;
	private final List<String> comments = new ArrayList<>();
	private final Map<String, CardFile> files = new LinkedHashMap<>();
	private final Channel channel = new Channel();
	private String current = "3F00";

	SimCard(File file, String protocol) throws CardException {
		this.file = file;
		this.protocol = protocol;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.startsWith("#")) {
					comments.add(line);
				} else if (!line.isBlank()) {
					String[] part = line.trim().split("\\s+");
					String[] name = part[0].split("/");
					CardFile cardFile = files.computeIfAbsent(name[0].toUpperCase(), id -> new CardFile());
					byte[] content = part.length > 1 ? HEX.parseHex(part[1]) : new byte[0];
					if (name.length > 1) {
						cardFile.records.put(Integer.valueOf(name[1]), content);
					} else {
						cardFile.binary = content;
					}
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new CardException("unreadable card file " + file, e);
		}
		files.putIfAbsent("3F00", new CardFile());
	}

	private void save() throws CardException {
		List<String> lines = new ArrayList<>(comments);
		for (Map.Entry<String, CardFile> entry : files.entrySet()) {
			CardFile cardFile = entry.getValue();
			if (cardFile.binary.length > 0 || cardFile.records.isEmpty()) {
				lines.add((entry.getKey() + " " + HEX.formatHex(cardFile.binary)).trim());
			}
			for (Map.Entry<Integer, byte[]> record : cardFile.records.entrySet()) {
				lines.add(entry.getKey() + "/" + record.getKey() + " " + HEX.formatHex(record.getValue()));
			}
		}
		try {
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new CardException("card file not written: " + file, e);
		}
	}

	// CLA INS P1 P2 [Lc data] [Le] in, data and status word out
	byte[] process(byte[] apdu) throws CardException {
		int ins = apdu[1] & 0xFF;
		int p1 = apdu[2] & 0xFF;
		int p2 = apdu[3] & 0xFF;
		int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
		byte[] data = new byte[0];
		if (apdu.length > 5) {
			int lc = apdu[4] & 0xFF;
			data = Arrays.copyOfRange(apdu, 5, 5 + lc);
			le = apdu.length > 5 + lc ? apdu[5 + lc] & 0xFF : 0;
		}
		if (apdu[0] == 0x04 && data.length >= 4) {
			data = Arrays.copyOf(data, data.length - 4);
		}
		CardFile selected = files.get(current);
		switch (ins) {
		case 0xA4: // SELECT
			if (p1 == 0x04) {
				return OK;
			}
			String id = HEX.formatHex(data, 0, 2);
			if (!files.containsKey(id)) {
				return NOT_FOUND;
			}
			current = id;
			return OK;
		case 0xB0: // READ BINARY
			return reply(selected.binary, ((p1 & 0x7F) << 8) + p2, le);
		case 0xB2: // READ RECORD
			return reply(selected.records.getOrDefault(p1, new byte[0]), 0, le);
		case 0xD6: // UPDATE BINARY
			int offset = ((p1 & 0x7F) << 8) + p2;
			if (selected.binary.length < offset + data.length) {
				selected.binary = Arrays.copyOf(selected.binary, offset + data.length);
			}
			System.arraycopy(data, 0, selected.binary, offset, data.length);
			save();
			return OK;
		case 0xDC: // UPDATE RECORD
			selected.records.put(p1, data);
			save();
			return OK;
		case 0x84: // GET CHALLENGE
		case 0xF0: // C0F0
			byte[] random = new byte[le];
			new SecureRandom().nextBytes(random);
			return reply(random, 0, le);
		case 0x0E: // 800E
			files.clear();
			files.put("3F00", new CardFile());
			current = "3F00";
			save();
			return OK;
		case 0xE0: // 80E0
			files.putIfAbsent(HEX.formatHex(data, 0, 2), new CardFile());
			save();
			return OK;
		default:
			return OK;
		}
	}

	// le bytes of content from offset, zeros past its end, then 9000
	private static byte[] reply(byte[] content, int offset, int le) {
		byte[] out = new byte[le + 2];
		if (offset < content.length) {
			System.arraycopy(content, offset, out, 0, Math.min(le, content.length - offset));
		}
		out[le] = (byte) 0x90;
		return out;
	}

	@Override
	public ATR getATR() {
		return new ATR(new byte[] {0x3B, 0x00});
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public CardChannel getBasicChannel() {
		return channel;
	}

	@Override
	public CardChannel openLogicalChannel() throws CardException {
		throw new CardException("no logical channels");
	}

	@Override
	public void beginExclusive() {
	}

	@Override
	public void endExclusive() {
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
		throw new CardException("no control commands");
	}

	@Override
	public void disconnect(boolean reset) {
	}

	class Channel extends CardChannel {

		@Override
		public Card getCard() {
			return SimCard.this;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) throws CardException {
			return new ResponseAPDU(process(command.getBytes()));
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
			byte[] apdu = new byte[command.remaining()];
			command.get(apdu);
			byte[] reply = process(apdu);
			response.put(reply);
			return reply.length;
		}

		@Override
		public void close() {
			throw new IllegalStateException("the basic channel cannot be closed");
		}
	}
}
