/*
 * Checks the project's DES-family helpers against independent BouncyCastle and JCE computations:
 * two-key 3DES under MAMK, the sub-key derivation, the 0x80 padding of DataEncrypt and
 * DataDecrypt, the 4-byte MAC and DeduceKey. Tests that run a main method capture its output
 * through Cards.output and compare it with a value built here. Each expectation therefore comes
 * from a library call rather than a stored constant.
 */
package com.fentara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentara.cryptography.arithmetic.descrypt.DESedeDecrypt;
import com.fentara.cryptography.arithmetic.descrypt.DESedeEncrypt;
import com.fentara.decrypt.DataDecrypt;
import com.fentara.encrypt.DataEncrypt;
import com.fentara.keydeduce.SubKeyDeduce;
import com.fentara.mac.GetMac;
import com.fentara.subkeydeduce.DeduceKey;
import com.fentara.util.Util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class CryptoTest {

	/**
	 * Sixteen bytes, so each desede call here is two-key 3DES with K1 = 1122334455667788 and K2 =
	 * 8877665544332211. The tests of main methods and of DeduceKey only pass if those use this
	 * same master key.
	 */
	private static final String MAMK = "11223344556677888877665544332211";

	// two-key 3DES-EDE, ECB, by BouncyCastle
	private static byte[] desede(String key, byte[] data, int mode) throws Exception {
		// The provider is named so the reference cipher is BouncyCastle's whatever the JVM has
		// installed; NoPadding means data must be whole 8-byte blocks.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", new BouncyCastleProvider());
		cipher.init(mode, new SecretKeySpec(Util.HexString2Bytes(key), "DESede"));
		return cipher.doFinal(data);
	}

	private static String hex(byte[] bytes) {
		return Util.toHexString(bytes);
	}

	@Test
	public void desedeMainPrintsTheCipherAndDecryptGivesTheDataBack() throws Exception {
		// trim drops the line end, so the printed hex can be compared and also fed back to
		// DESedeDecrypt.
		String printed = Cards.output(() -> DESedeEncrypt.main(new String[0])).trim();
		assertEquals(hex(desede(MAMK, Util.HexString2Bytes("0000000000888888"), Cipher.ENCRYPT_MODE)), printed);
		// DESedeDecrypt takes and returns hex text here, so the round trip gives back the 16 plain
		// digits.
		assertEquals("0000000000888888", DESedeDecrypt.doDESedeDecrypt(MAMK, printed));
	}

	@Test
	public void subKeyIsTheDataThenItsComplementUnderTheMasterKey() throws Exception {
		byte[] data = Util.HexString2Bytes("0401000000030573");
		byte[] complement = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Bitwise complement of each byte, e.g. 0x04 becomes 0xFB and 0x73 becomes 0x8C.
			complement[i] = (byte) ~data[i];
		}
		// The expected sub-key: the left 8 bytes are the data enciphered, the right 8 bytes the
		// complement enciphered, both under MAMK.
		byte[] expected = new byte[16];
		System.arraycopy(desede(MAMK, data, Cipher.ENCRYPT_MODE), 0, expected, 0, 8);
		System.arraycopy(desede(MAMK, complement, Cipher.ENCRYPT_MODE), 0, expected, 8, 8);
		assertArrayEquals(expected, SubKeyDeduce.getSubKey(Util.HexString2Bytes(MAMK), data));

		String printed = Cards.output(() -> SubKeyDeduce.main(new String[0]));
		// The fiscal key is derived one level down, from the user key rather than MAMK, with the
		// card number as data.
		byte[] fiscal = SubKeyDeduce.getSubKey(expected, Util.HexString2Bytes("0000000000007386"));
		assertTrue(printed.contains("用户卡DAMK: " + hex(expected)));
		assertTrue(printed.contains("税控卡DAMK: " + hex(fiscal)));
	}

	@Test
	public void dataIsPaddedWith80WhenItEndsInsideABlockAndComesBack() throws Exception {
		byte[] key = Util.HexString2Bytes(MAMK);
		byte[] three = Util.HexString2Bytes("ABCDEF");
		byte[] cipher = DataEncrypt.getInstance().doDataEncrypt(key, three);
		// Three bytes are padded to one block: ABCDEF, then 80, then four zero bytes.
		assertArrayEquals(desede(MAMK, Util.HexString2Bytes("ABCDEF8000000000"), Cipher.ENCRYPT_MODE), cipher);
		// Decryption does not strip the padding, so the 80 and zero tail comes back.
		assertEquals("ABCDEF8000000000", hex(DataDecrypt.getInstance().doDataDecrypt(key, cipher)));

		byte[] eight = Util.HexString2Bytes("0102030405060708");
		cipher = DataEncrypt.getInstance().doDataEncrypt(key, eight);
		// An input of exactly one block gains no padding block, unlike the MAC below, so the
		// cipher stays 8 bytes and deciphers to the input unchanged.
		assertEquals(8, cipher.length);
		assertArrayEquals(eight, DataDecrypt.getInstance().doDataDecrypt(key, cipher));

		// an 8-byte key is single DES under those 8 bytes
		byte[] key8 = Util.HexString2Bytes("3132333435363738");
		// The reference here is the JVM's default DES, not BouncyCastle.
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key8, "DES"));
		cipher = DataEncrypt.getInstance().doDataEncrypt(key8, three);
		assertArrayEquals(des.doFinal(Util.HexString2Bytes("ABCDEF8000000000")), cipher);
		assertEquals("ABCDEF8000000000", hex(DataDecrypt.getInstance().doDataDecrypt(key8, cipher)));
	}

	@Test
	public void dataEncryptRefusesAKeyOfAnotherLength() throws Exception {
		// assertNull runs inside the lambda so the error line printed by the refused call is
		// captured with it; a 10-byte key is neither of the 8 or 16 bytes the other tests use.
		String printed = Cards.output(() -> assertNull(DataEncrypt.getInstance().doDataEncrypt(new byte[10], new byte[8])));
		assertTrue(printed.contains("密钥长度错误"));
	}

	@Test
	public void dataEncryptMainEnciphersUnderTheHexKey() throws Exception {
		String printed = Cards.output(() -> DataEncrypt.main(new String[0])).trim();
		// The reference enciphers the eight default-charset bytes of the text ABCDEF12, one whole
		// block, and the program prints lower-case hex.
		assertEquals(hex(desede(MAMK, "ABCDEF12".getBytes(), Cipher.ENCRYPT_MODE)).toLowerCase(), printed);
	}

	private static byte[] mac(Mac mac, byte[] key, byte[] random, byte[] data) {
		// Arrays.copyOf pads the 4-byte random with zeros to 8, the same start value doGetMAC
		// builds, and the 32-bit MAC size makes doFinal write exactly 4 bytes.
		mac.init(new ParametersWithIV(new KeyParameter(key), Arrays.copyOf(random, 8)));
		mac.update(data, 0, data.length);
		byte[] out = new byte[4];
		mac.doFinal(out, 0);
		return out;
	}

	@Test
	public void macIsIso9797Algorithm3WithA16ByteKeyAndCbcWithAn8ByteKey() {
		byte[] random = Util.HexString2Bytes("1A2B3C4D");
		// 20 bytes of data, which padding takes to 24, so the MAC chains three blocks.
		byte[] data = Util.HexString2Bytes("04D6003930E6B58BE8AF95202020202000000001");
		byte[] key16 = Util.HexString2Bytes(MAMK);
		byte[] key8 = Util.HexString2Bytes("3132333435363738");
		// ISO9797Alg3Mac with ISO 7816-4 padding is the reference for the 16-byte key: chaining
		// under the left half, then deciphering with the right and enciphering with the left.
		assertArrayEquals(mac(new ISO9797Alg3Mac(new DESEngine(), 32, new ISO7816d4Padding()), key16, random, data),
				GetMac.doGetMAC(random, key16, data));
		// With an 8-byte key doGetMAC skips that final step, leaving a plain DES CBC MAC; calling
		// it through the instance reaches the same static method.
		assertArrayEquals(mac(new CBCBlockCipherMac(new DESEngine(), 32, new ISO7816d4Padding()), key8, random, data),
				GetMac.getInstance().doGetMAC(random, key8, data));
		// a whole block still gets a block of padding
		byte[] block = Arrays.copyOf(data, 16);
		// 16 bytes are padded to 24: the added block is 80 followed by seven zero bytes.
		assertArrayEquals(mac(new ISO9797Alg3Mac(new DESEngine(), 32, new ISO7816d4Padding()), key16, random, block),
				GetMac.doGetMAC(random, key16, block));
	}

	@Test
	public void deducedKeysFollowSubKeyDeduceAndOtherKeytypesGiveNone() {
		// The user key comes from MAMK and the taxpayer code; the fiscal key comes from the user
		// key and the card number.
		byte[] userKey = SubKeyDeduce.getSubKey(Util.HexString2Bytes(MAMK), Util.HexString2Bytes("0000000000210642"));
		byte[] fiscalKey = SubKeyDeduce.getSubKey(userKey, Util.HexString2Bytes("0000000000007386"));
		DeduceKey dk = DeduceKey.getInstance();
		assertEquals(hex(userKey), new String(dk.doDeduce("0000000000210642", "0000000000007386", 10)));
		assertEquals(hex(fiscalKey), new String(dk.doDeduce("0000000000210642", "0000000000007386", 20)));
		// An 18-digit code is cut to its rightmost 16 digits, 0000000000210642, so the result
		// matches the 16-digit case.
		assertEquals(hex(userKey), new String(dk.doDeduce("990000000000210642", "0000000000007386", 10)));
		// 30 is neither 10 nor 20, so no key is derived.
		assertNull(dk.doDeduce("0000000000210642", "0000000000007386", 30));
	}
}
