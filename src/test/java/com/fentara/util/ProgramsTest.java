/*
 * Runs the sample programs of com.fentara.util and checks their printed output: the decoded sample
 * invoice and its item, the keys of a sub-key chain built from MamkBo's master key, and a
 * two-digit hex line.
 */
package com.fentara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentara.Cards;
import com.fentara.MamkBo;
import com.fentara.keydeduce.SubKeyDeduce;

import org.junit.Test;

public class ProgramsTest {

	@Test
	public void testDecodesTheSampleInvoiceAndItsItem() throws Exception {
		// Named in full because the imported org.junit.Test annotation holds the simple name.
		String printed = Cards.output(() -> com.fentara.util.Test.main(new String[0]));
		assertTrue(printed.contains("开票日期:20080110\n"));
		assertTrue(printed.contains("发票号: 88770006\n"));
		assertTrue(printed.contains("合计总金额:22120.0\n"));
		assertTrue(printed.contains("收款员:陆"));
		assertTrue(printed.contains("项目数:1\n"));
		assertTrue(printed.contains("项目 1名称：22"));
		assertTrue(printed.contains("项目 1数量：1\n"));
		assertTrue(printed.contains("项目 1金额：22120.0\n"));
	}

	@Test
	public void test1PrintsTheKeysOfTheSubKeyChain() throws Exception {
		String printed = Cards.output(() -> Test1.main(new String[0]));
		byte[] mamk = Util.HexString2Bytes(new MamkBo().getMamk());
		byte[] userKey = SubKeyDeduce.getSubKey(mamk, Util.HexString2Bytes("3333333333333333"));
		// level2 is derived from the user key, while the key below is derived straight from the
		// master key.
		byte[] level2 = SubKeyDeduce.getSubKey(userKey, Util.HexString2Bytes("9900000000000003"));
		byte[] machineKey = SubKeyDeduce.getSubKey(mamk, Util.HexString2Bytes("6666666666666666"));
		assertTrue(printed.contains("damk : " + Util.toHexString(userKey) + "\n"));
		assertTrue(printed.contains("level2key : " + Util.toHexString(level2) + "\n"));
		assertTrue(printed.contains("fiscalkey : " + Util.toHexString(machineKey) + "\n"));
	}

	@Test
	public void test6PrintsTwoHexDigits() throws Exception {
		// The whole output must be exactly this line, so any further print fails the test.
		assertEquals("01\n", Cards.output(() -> Test6.main(new String[0])));
	}
}
