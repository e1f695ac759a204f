package com.fentara;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Test helpers: a fresh copy of a sample card in the reader stand-in, and what a run prints.
 */
public class Cards {

	public interface Run {
		void run() throws Exception;
	}

	// puts a copy of stubs/cards/NAME.card in the reader and returns it
	public static Path insert(String name) throws Exception {
		Path copy = Files.createTempFile(name, ".card");
		copy.toFile().deleteOnExit();
		Files.copy(Paths.get("stubs/cards", name + ".card"), copy, StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("simcard.file", copy.toString());
		return copy;
	}

	public static void remove() {
		System.setProperty("simcard.file", "target/no-such.card");
	}

	// the hex content of a file ("EF02") or record ("EF05/1") of a card
	public static String content(Path card, String name) throws Exception {
		for (String line : Files.readAllLines(card, StandardCharsets.UTF_8)) {
			if (line.startsWith(name + " ")) {
				return line.substring(name.length() + 1);
			}
		}
		return null;
	}

	// the text of 'length' bytes at 'offset' of a file of a card, in GBK as the cards hold it
	public static String text(Path card, String name, int offset, int length) throws Exception {
		byte[] bytes = com.fentara.util.Util.HexString2Bytes(content(card, name));
		return new String(bytes, offset, length, Charset.forName("GBK")).trim();
	}

	public static String output(Run run) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		out.print(printed);
		return printed;
	}
}
