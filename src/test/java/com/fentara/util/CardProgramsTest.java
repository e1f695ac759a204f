/*
 * Runs the card programs of com.fentara.util against copies of sample cards and checks what they
 * print or what they leave in the card file. Cards.insert points the simcard.file property at a
 * fresh temporary copy, so each test starts from the sample and its writes never reach the sample.
 * Cards.remove points the property at a file that does not exist, so the programs find no card.
 * Offsets into Cards.content count hex characters, two per byte, while Cards.text takes byte
 * offsets.
 */
package com.fentara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentara.Cards;
import com.fentara.mac.GetMac;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CardProgramsTest {

	@Test
	public void smartCard00PrintsTheFiscalCardFields() throws Exception {
		Cards.insert("fiscal");
		String printed = Cards.output(() -> SmartCard00.main(new String[0]));
		// The trailing line feed makes each match cover the whole value, so a longer number with
		// the same start would not pass.
		assertTrue(printed.contains("单张发票开票金额限额: 4200000000\n"));
		assertTrue(printed.contains("税控卡编号: 0000000000007386\n"));
		assertTrue(printed.contains("纳税人编码: 0000000000210642\n"));
		assertTrue(printed.contains("纳税人单位名称: 示例纳税人名称"));
		assertTrue(printed.contains("主管分局代码: 00000001\n"));
	}

	@Test
	public void withoutACardAProgramSaysSoAndEnds() throws Exception {
		Cards.remove();
		String printed = Cards.output(() -> SmartCard00.main(new String[0]));
		assertTrue(printed.contains("卡未插入读卡器"));
		// Once the no-card message is printed the program ends before printing any field line.
		assertFalse(printed.contains("开票截止日期"));
		assertTrue(Cards.output(() -> EF10.main(new String[0])).contains("卡未插入读卡器"));
		// SmartCardTest reports the missing card as an empty map rather than as the message.
		assertTrue(Cards.output(() -> SmartCardTest.main(new String[0])).contains("tmp = {}"));
	}

	@Test
	public void smartCard01DecryptsTheLimitsAndReadsTheMac() throws Exception {
		Cards.insert("user");
		String printed = Cards.output(() -> SmartCard01.main(new String[0]));
		assertTrue(printed.contains("开票截止日期: 20271231\n"));
		assertTrue(printed.contains("单张发票开票金额限额: 4200000000\n"));
		assertTrue(printed.contains("发票累计金额限额: 100000000\n"));
		assertTrue(printed.contains("退票累计金额限额: 5000000\n"));
		assertTrue(printed.contains("经营项目中文名称: 餐饮服务\n"));
		// The printed map holds the fiscal card number and the 4-byte MAC as 8 hex digits.
		assertTrue(printed.contains("{FiscalCardNo=0000000000007386, MAC=1A2B3C4D}"));
	}

	@Test
	public void smartCardTestReadsTheUserCardThroughSmartcardio() throws Exception {
		Cards.insert("user");
		String printed = Cards.output(() -> SmartCardTest.main(new String[0]));
		assertTrue(printed.contains("纳税人编码： 0000000000210642\n"));
		assertTrue(printed.contains("单张发票开票金额限额: 4200000000\n"));
		assertTrue(printed.contains("发票起始号: 1234\n"));
		assertTrue(printed.contains("正常票总金额: 150000\n"));
		assertTrue(printed.contains("mac===========1A2B3C4D\n"));
	}

	@Test
	public void ef10PrintsBothInvoices() throws Exception {
		Cards.insert("fiscal");
		String printed = Cards.output(() -> EF10.main(new String[0]));
		assertTrue(printed.contains("开票日期:20261105\n"));
		assertTrue(printed.contains("发票号: 88770006\n"));
		assertTrue(printed.contains("合计总金额:22120.0\n"));
		assertTrue(printed.contains("付款单位(个人):示例付款单位"));
		assertTrue(printed.contains("项目数:1\n"));
		assertTrue(printed.contains("开票日期:20261106\n"));
		assertTrue(printed.contains("发票号: 88770007\n"));
		assertTrue(printed.contains("合计总金额:100.0\n"));
	}

	@Test
	public void ef10ReadsARecordOf260BytesInTwoParts() throws Exception {
		Path card = Cards.insert("fiscal");
		// Skips the 3-byte header of record 0006 (6 hex characters) and keeps its 0xD1 = 209 bytes
		// of body.
		String body = Cards.content(card, "0006").substring(6, 6 + 2 * 0xD1);
		// The record is rebuilt with header AA0104 and 0x105 - 0xD1 = 52 zero bytes after the
		// body, and the EF10/1 value ending in 0200 is changed to end in 0100, so EF10 must read
		// the longer record in two parts and still decode the first invoice.
		String text = new String(Files.readAllBytes(card), StandardCharsets.UTF_8)
				.replaceFirst("(?m)^0006 .*$", "0006 AA0104" + body + "00".repeat(0x105 - 0xD1))
				.replace("EF10/1 00000000000000000000000000000000000200", "EF10/1 00000000000000000000000000000000000100");
		Files.write(card, text.getBytes(StandardCharsets.UTF_8));
		String printed = Cards.output(() -> EF10.main(new String[0]));
		assertTrue(printed.contains("\n528\n"));
		assertTrue(printed.contains("发票号: 88770006\n"));
	}

	@Test
	public void fiscalCopyIssuesTheCard() throws Exception {
		Path card = Cards.insert("fiscal");
		Cards.output(() -> FiscalCopy.main(new String[0]));
		assertEquals("20110215FA56EA00FA56EA00FA56EA0007000000000011", Cards.content(card, "EF01"));
		String ef02 = Cards.content(card, "EF02");
		// 206 hex characters are 103 bytes.
		assertEquals(206, ef02.length());
		// The first 26 bytes: 0001, the taxpayer code, the machine number and the taxpayer code
		// again, 4 + 16 + 16 + 16 = 52 hex characters.
		assertEquals("0001" + "0000000000210642" + "0710030000000034" + "0000000000210642", ef02.substring(0, 52));
		// The name is read as 40 GBK bytes from byte 57, with the padding around it trimmed.
		assertEquals("示例纳税人名称", Cards.text(card, "EF02", 57, 40));
		// The sample holds an EF10/1 line; after issuing, content finds none.
		assertEquals(null, Cards.content(card, "EF10/1"));
	}

	@Test
	public void fiscalCopyMacsTheInvoiceAllocationFromTheCardsRandom() throws Exception {
		Cards.insert("fiscal");
		String printed = Cards.output(() -> FiscalCopy.main(new String[0])).replaceAll("\\s", "");
		Matcher damk = Pattern.compile("damk:(\\w{32})").matcher(printed);
		// Whitespace is already removed; the 8 hex digits after the second result marker that
		// follows the C0F0000010 command are taken as the card's 4-byte random.
		Matcher random = Pattern.compile("C0F0000010result=====9000result=====(\\w{8})").matcher(printed);
		// Lc 0x16 is 22 bytes: 18 bytes of allocation data (36 hex digits) followed by the 4-byte
		// MAC (8 hex digits).
		Matcher allocation = Pattern.compile("C0F7000016(\\w{36})(\\w{8})result").matcher(printed);
		assertTrue(damk.find() && random.find() && allocation.find());
		// The MAC is recomputed from the printed damk, random and data, so the check holds
		// whatever key and random the run produced.
		byte[] mac = GetMac.doGetMAC(Util.HexString2Bytes(random.group(1)), Util.HexString2Bytes(damk.group(1)),
				Util.HexString2Bytes(allocation.group(1)));
		assertEquals(Util.toHexString(mac), allocation.group(2));
	}

	@Test
	public void test2RenamesTheTaxpayerOnTheFiscalCard() throws Exception {
		Path card = Cards.insert("fiscal");
		Cards.output(() -> test2.main(new String[0]));
		assertEquals("测试纳税户名称修改", Cards.text(card, "EF02", 57, 40));
		// Hex characters 194 to 202 are bytes 97 to 100, a 4-byte field after the name that
		// renaming must leave untouched.
		assertEquals("00000001", Cards.content(card, "EF02").substring(194, 202));

		// a name of more than 40 bytes is cut to 40
		Cards.output(() -> test2.updateCardInfo("示例市示例区示例科技发展有限公司第一分公司"));
		// The 21-character name is 42 GBK bytes; cut to 40 it keeps 20 characters and loses the
		// last.
		assertEquals("示例市示例区示例科技发展有限公司第一分公", Cards.text(card, "EF02", 57, 40));
		assertEquals("00000001", Cards.content(card, "EF02").substring(194, 202));
	}

	@Test
	public void test3RenamesTheTaxpayerOnTheUserCard() throws Exception {
		Path card = Cards.insert("user");
		Cards.output(() -> test3.main(new String[0]));
		// On the user card the name sits at byte 21, and EF02 keeps its 122 hex characters (61
		// bytes).
		assertEquals("测试纳税户名称修改", Cards.text(card, "EF02", 21, 40));
		assertEquals(122, Cards.content(card, "EF02").length());
	}
}
