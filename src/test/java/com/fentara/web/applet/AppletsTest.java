/*
 * Drives each applet method through a Page built from a server address and a map of page fields.
 * Each test then checks the returned code (1 on success, 0 on failure here), the card file the
 * applet wrote, or what the servlets report through CallQuery and CallInvoiceData. One TaxOffice
 * server is started before any test and serves the whole class. Because those two helpers keep the
 * first address they are given, every test shares serverUrl; aFailedUploadGivesZero builds its own
 * Page instead.
 */
package com.fentara.web.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentara.Cards;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import page.Page;
import servlets.TaxOffice;

/**
 * The applets on the page stand-in, posting to one servlets stand-in: CallQuery and
 * CallInvoiceData keep the first address they are given.
 */
public class AppletsTest {

	private static String serverUrl;

	@BeforeClass
	public static void startServlets() throws Exception {
		// The address uses the port getPort reports, not the 0 passed in.
		serverUrl = "http://127.0.0.1:" + new TaxOffice(0).getPort();
	}

	private static Object run(String applet, String method, Map<String, String> fields, String... args) throws Exception {
		// Each call gets a fresh Page holding only the given fields, and returns what the named
		// applet method returns.
		return new Page(serverUrl, fields).run("com.fentara.web.applet." + applet, method, args);
	}

	private static Object run(String applet, String method) throws Exception {
		return run(applet, method, new HashMap<>());
	}

	private static Map<String, String> fields(String... idValues) {
		Map<String, String> fields = new HashMap<>();
		// Arguments come as id, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
		// the last id.
		for (int i = 0; i < idValues.length; i += 2) {
			fields.put(idValues[i], idValues[i + 1]);
		}
		return fields;
	}

	@Test
	public void userCardIsReadUploadedAndQueried() throws Exception {
		Cards.insert("user");
		// read also uploads the card, which is why the query below finds the taxpayer on the
		// server.
		assertEquals(1, run("TYUcReadlet", "read"));
		HashMap info = CallQuery.getInstance(serverUrl).doQuery("0000000000210642");
		assertEquals("0000000000210642", ((Map) info.get("EF02")).get("NSRWJDM"));
		// 4200000000 is above Integer.MAX_VALUE, so the value must be a Long to be equal.
		assertEquals(4200000000L, ((Map) info.get("EF01")).get("DZLJJE"));
		Map roll = (Map) ((ArrayList) info.get("EF05")).get(0);
		assertEquals("00000000353412022940", roll.get("FPDM"));
		assertEquals(1234, roll.get("QSH"));
		// An unknown taxpayer gives an empty map, not null.
		assertEquals(new HashMap<>(), CallQuery.getInstance(serverUrl).doQuery("0000000000999999"));
	}

	@Test
	public void withoutACardTheCardReadsGiveZero() throws Exception {
		Cards.remove();
		assertEquals(0, run("TYUcReadlet", "read"));
		assertEquals(0, run("TYFcReadlet", "read"));
	}

	@Test
	public void aFailedUploadGivesZero() throws Exception {
		// Nothing is expected to listen on port 1, so the uploads fail and each applet returns 0
		// even with a card present.
		Page down = new Page("http://127.0.0.1:1", new HashMap<>());
		Cards.insert("user");
		assertEquals(0, down.run("com.fentara.web.applet.TYUcReadlet", "read"));
		assertEquals(0, down.run("com.fentara.web.applet.Declarelet", "declareTax"));
		Cards.insert("fiscal");
		assertEquals(0, down.run("com.fentara.web.applet.TYFcReadlet", "read"));
	}

	@Test
	public void fiscalCardIsReadAndUploaded() throws Exception {
		Path card = Cards.insert("fiscal");
		// an unused EF04 record, FF to its end
		Files.write(card, ("EF04/2 " + "FF".repeat(0x53) + "\n").getBytes(), StandardOpenOption.APPEND);
		String printed = Cards.output(() -> assertEquals(1, run("TYFcReadlet", "read")));
		// Four FF bytes read as an unsigned 32-bit count give 4294967295, that is 2^32 - 1.
		assertTrue(printed.contains("normalcnt=4294967295"));
		assertTrue(printed.contains("ReadFiscalCardServlet got "));
		assertTrue(printed.contains("DZLJJE=4200000000"));
		assertTrue(printed.contains("NSRWJDM=0000000000210642"));
		assertTrue(printed.contains("SKKH=0000000000007386"));
	}

	@Test
	public void declarationIsUploadedAndQueriedBack() throws Exception {
		Cards.insert("user");
		assertEquals(1, run("Declarelet", "declareTax"));
		HashMap declaration = CallQuery.getInstance(serverUrl).doDeclareBackQuery("0000000000210642", "0000000000007386");
		assertEquals("0000000000007386", declaration.get("fiscalno"));
		assertEquals("150000", declaration.get("normalsum"));
		assertEquals("12", declaration.get("normalcnt"));
	}

	@Test
	public void invoiceRollsOfThePageAreWrittenToTheUserCard() throws Exception {
		Path card = Cards.insert("user");
		Map<String, String> page = fields("WJBM_7386", "0000000000210642", "FISCAL_CARD_NO_7386", "0000000000007386",
				"MACHINE_NO_7386", "0710030000000034", "fpxi_7386_0", "353412022941,2001,2100,100",
				"fpxi_7386_1", "", "fpxi_7386_2", "353412022942,3001,3050,50");
		// The argument 7386 selects the fields whose ids end in _7386.
		assertEquals(1, run("InvoiceWritelet", "write", page, "7386"));
		// Each roll record holds the 12-digit code widened to 20 digits, then start 2001 = 0x7D1
		// and end 2100 = 0x834 as 4 bytes each, then count 100 = 0x64 in 2 bytes.
		assertEquals("00000000353412022941" + "000007D1" + "00000834" + "0064", Cards.content(card, "EF05/1"));
		// The empty fpxi_7386_1 yields no record, so the third roll lands in record 2: 3001 =
		// 0xBB9, 3050 = 0xBEA, 50 = 0x32.
		assertEquals("00000000353412022942" + "00000BB9" + "00000BEA" + "0032", Cards.content(card, "EF05/2"));
	}

	@Test
	public void fiscalCardIsIssuedFromThePageAndReadBack() throws Exception {
		Path card = Cards.insert("fiscal");
		Map<String, String> page = fields("TAXPAYER_NO", "0000000000310755", "FISCAL_CARD_NO", "0000000000008421",
				"MACHINE_NO", "0710030000000077", "SZSM_INDEX", "0102", "MAKE_MAX_SINGLE", "3000000",
				"MAKE_MAX_SUM", "90000000", "BACK_MAX_SUM", "1000000", "MAKE_END_DATE", "20281231",
				"DECLARE_MAKE_TYPE", "2", "TAXPAYER_CODE", "91350200MA0000000", "TAXPAYER_NAME", "新税户",
				"ORGAN_CODE", "35", "DECLARE_TYPE", "1", "F_START_DATE", "20270101", "F_END_DATE", "20371231",
				"INVOICE_CODE", "353412022950", "INVOICE_START_NO", "5001", "INVOICE_END_NO", "5100");
		assertEquals(1, run("CopyOfTYFcCopylet", "copyTYFiscalCard", page));
		// MAKE_END_DATE comes first, then 3000000 = 0x2DC6C0, 90000000 = 0x55D4A80 and 1000000 =
		// 0xF4240 as 4-byte hex, then SZSM_INDEX 0102, four zero bytes and a final byte 21.
		assertEquals("20281231" + "002DC6C0" + "055D4A80" + "000F4240" + "010200000000" + "21", Cards.content(card, "EF01"));
		assertEquals("新税户", Cards.text(card, "EF02", 57, 40));

		// Reading the issued card back uploads the page's values, as the printed fields show.
		String printed = Cards.output(() -> assertEquals(1, run("TYFcReadlet", "read")));
		assertTrue(printed.contains("NSRWJDM=0000000000310755"));
		assertTrue(printed.contains("SKKH=0000000000008421"));
		assertTrue(printed.contains("DZLJJE=3000000"));
	}

	@Test
	public void invoiceRollsAreChangedQueriedAndDropped() throws Exception {
		CallInvoiceData data = CallInvoiceData.getInstance(serverUrl);
		assertEquals(Integer.valueOf(2),
				data.changeInvoiceData(new ArrayList<>(Arrays.asList("353412022960,7001,7100,100", "353412022961,8001,8050,50"))));
		// the servlet fails on a roll that is not text
		assertNull(data.changeInvoiceData(new ArrayList<>(Arrays.asList(7001))));
		ArrayList rolls = data.queryInvoiceData("0000000000210642");
		assertTrue(rolls.contains("353412022960,7001,7100,100"));
		// Queried by a list holding the first code, the result also contains the second roll.
		assertTrue(data.queryInvoiceData(new ArrayList<>(Arrays.asList("353412022960"))).contains("353412022961,8001,8050,50"));

		Hashtable<String, String> roll = new Hashtable<>();
		roll.put("startno", "7001");
		roll.put("endno", "7100");
		// updateState with the first roll's start and end numbers drops that roll from later
		// queries and leaves the other.
		assertTrue(data.updateState(roll));
		rolls = data.queryInvoiceData("0000000000210642");
		assertTrue(!rolls.contains("353412022960,7001,7100,100") && rolls.contains("353412022961,8001,8050,50"));
	}
}
