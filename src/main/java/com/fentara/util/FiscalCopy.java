/*
 * Runs as a console program that personalizes and then exercises one smart card through a fixed
 * script of APDUs sent over an OpenCard pass-through service. First it derives three keys from
 * hard-coded taxpayer, card and machine numbers, and reads other keys, a PIN and a password from
 * Util.setting. Every command is then sent in order on one reused CommandAPDU buffer. Several
 * commands carry a MAC that doMac computes from the data of the response just before them, so
 * rapdu is shared state and the order of sends matters. At the end a record read from the card is
 * parsed, and a final MAC-protected command is built from one of its fields.
 */
package com.fentara.util;

import com.fentara.encrypt.DataEncrypt;
import com.fentara.mac.GetMac;
import com.fentara.subkeydeduce.DeduceKey;

import java.util.HashMap;

import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.opt.util.PassThruCardService;

/**
 * Holds only static members: main runs the whole card script, and each helper wraps a singleton
 * (key derivation, MAC or encryption) and returns its result in a one-entry HashMap.
 */
public class FiscalCopy {
	/**
	 * Card and terminal exceptions are caught and printed, and SmartCard.shutdown runs in finally
	 * on every exit. Status words are printed but never tested, so each command is sent even when
	 * an earlier one was rejected.
	 */
	public static void main(String[] args) {
		SmartCard sc = null;
		PassThruCardService ptcs = null;
		CardRequest cr = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;
		// Read once and used at 220 and 512, where the length bytes allow 8 key bytes, so this
		// setting must be 16 hex digits.
		String machinekey = Util.setting("machinekey");
		HashMap servletHm;
		// 纳税人编码
		String taxpayerno ="0000000000210642";	          
		System.out.println("taxpayerno = " + taxpayerno);
		// Same value as taxpayerno here; each is 16 hex digits (8 bytes) and is copied as-is into
		// the record built at 325.
		String fcardno ="0000000000210642";
		System.out.println("fcardno = " + fcardno);
		// 税控机机器编号
		String machineno ="0710030000000034";
		System.out.println("machineno = " + machineno);
	    // Each call fills only the map entry that matches its keytype (10 gives "user_card_key",
	    // 20 gives "fiscal_card_key"), so the get below must use the matching name or it reads
	    // null.
	    servletHm = deduceKey(taxpayerno, fcardno, 10);
	    
	    // The derived bytes are turned into text with the platform charset and later concatenated
	    // into hex command strings, so doDeduce must return ASCII hex digits (32 of them, to fit
	    // the 24-byte key writes).
	    String damk = new String((byte[])servletHm.get("user_card_key"));
	    System.out.println("damk : " + damk);
	    
	    servletHm = deduceKey(taxpayerno, fcardno, 20);
	    String level2key = new String((byte[])servletHm.get("fiscal_card_key"));
	    System.out.println("level2key : " + level2key);
	    
	    // Same derivation as for damk but seeded with the machine number, giving the key written
	    // at 191.
	    servletHm = deduceKey(machineno, fcardno, 10);

	    String fiscalkey = new String((byte[])servletHm.get("user_card_key"));
	    System.out.println("fiscalkey : " + fiscalkey);

		try {
			// cr is always null at this point, so this branch always runs; SmartCard.start must
			// run before waitForCard, and the 5-second timeout bounds the wait.
			if (cr == null) {
				SmartCard.start();
				cr = new CardRequest(CardRequest.ANYCARD, null,
						PassThruCardService.class); // request to AnyCard
				// Connect Service
				cr.setTimeout(5);
				// Set 5 second timeout
				System.out.println("SmartCard is Start!");
			}
			// Returns null when no card arrives within the timeout; then only the message is
			// printed and no command is sent, but finally still shuts the service down.
			sc = SmartCard.waitForCard(cr);
			if (sc == null)
				System.out.println("卡未插入读卡器");
			else {
				// One 300-byte buffer serves every command. Each setLength(0) empties it before
				// append; without that, each command would be appended after the previous one. The
				// longest command is at 343 (5 header bytes + 107 data bytes = 112), well under
				// 300.
				capdu = new CommandAPDU(300);
				ptcs = (PassThruCardService) sc.getCardService(
						PassThruCardService.class, true);
				byte[] command = { (byte) 0x80, 0x0E, 0x00, 0x00, 0x02, 0x3F,
						0x00 };
				capdu.setLength(0);
				capdu.append(command);
				// Only SW1 and SW2 are printed; the same print-and-continue pattern follows every
				// send below.
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				String a = "80E000000A0F015452325541533500";
				byte[] command1 = Util.HexString2Bytes(a);
				capdu.setLength(0);
				capdu.append(command1);
				System.out.println(HexString.hexify(command1));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				String b = "80E00200075168000F0F0008";
				byte[] command2 = Util.HexString2Bytes(b);
				capdu.setLength(0);
				capdu.append(command2);
				System.out.println(HexString.hexify(command2));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				String b1 = "00A40000025168";
				byte[] command44 = Util.HexString2Bytes(b1);
				capdu.setLength(0);
				capdu.append(command44);
				System.out.println(HexString.hexify(command44));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				String b2 = "00D60000081110225091517722";
				byte[] command45 = Util.HexString2Bytes(b2);
				capdu.setLength(0);
				capdu.append(command45);
				System.out.println(HexString.hexify(command45));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));

				String b3 = "00A40000023F00";
				byte[] command46 = Util.HexString2Bytes(b3);
				capdu.setLength(0);
				capdu.append(command46);
				System.out.println(HexString.hexify(command46));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// TSAM01
				String d = "80E001000A2F020F005453414D3031";
				byte[] command4 = Util.HexString2Bytes(d);
				capdu.setLength(0);
				capdu.append(command4);
				System.out.println(HexString.hexify(command4));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// 指定发行E - 建立发行密钥
				String e = "80E00200072F01051F001019";
				byte[] command5 = Util.HexString2Bytes(e);
				capdu.setLength(0);
				capdu.append(command5);
				System.out.println(HexString.hexify(command5));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// 指定发行E - 写发行密钥 - Kmac和Kpin
				String f = "80D4000018010100050F000FFF" + level2key;
				byte[] command6 = Util.HexString2Bytes(f);
				capdu.setLength(0);
				capdu.append(command6);
				System.out.println(HexString.hexify(command6));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// 写发行密钥
				String h = "80D4000018010100060F000FFF" + level2key;
				byte[] command8 = Util.HexString2Bytes(h);
				capdu.setLength(0);
				capdu.append(command8);
				System.out.println(HexString.hexify(command8));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				String g = "80D4000018010100070F000FFF" + level2key;
				byte[] command7 = Util.HexString2Bytes(g);
				capdu.setLength(0);
				capdu.append(command7);
				System.out.println(HexString.hexify(command7));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// 写mac密 Kmac
				String h1 = "80D4000018010100090F000FFF" + Util.setting("mackey");
				byte[] command48 = Util.HexString2Bytes(h1);
				capdu.setLength(0);
				capdu.append(command48);
				System.out.println(HexString.hexify(command48));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// 初始化密钥
				String i = "80D4000018010100" + "0A" + "0F000FFF" + level2key;
				byte[] command9 = Util.HexString2Bytes(i);
				capdu.setLength(0);
				capdu.append(command9);
				System.out.println(HexString.hexify(command9));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// The only key write that uses fiscalkey, derived from the machine number at 46.
				String j = "80D4000018010100120F000FFF" + fiscalkey;
				byte[] command10 = Util.HexString2Bytes(j);
				capdu.setLength(0);
				capdu.append(command10);
				System.out.println(HexString.hexify(command10));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				String k = "80D4000018010100130F000FFF"+level2key;
				byte[] command11 = Util.HexString2Bytes(k);
				capdu.setLength(0);
				capdu.append(command11);
				System.out.println(HexString.hexify(command11));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// The only key write that uses damk; the same key later signs the C0F7 command at
				// 542.
				String a11 = "80D4000018010100140F000FFF"+damk;
				byte[] command38 = Util.HexString2Bytes(a11);
				capdu.setLength(0);
				capdu.append(command38);
				System.out.println(HexString.hexify(command38));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// 发明文key
				String l = "80D4000010010100110F010F33" + machinekey; // 写算法密钥
				// Lc 0x10 = 16 bytes: 8 fixed bytes plus machinekey, which supplies the other 8
				// bytes.
				byte[] command12 = Util.HexString2Bytes(l);
				capdu.setLength(0);
				capdu.append(command12);
				System.out.println(HexString.hexify(command12));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				String m = "80E0020007EF01200F100017";
				byte[] command13 = Util.HexString2Bytes(m);
				capdu.setLength(0);
				capdu.append(command13);
				System.out.println(HexString.hexify(command13));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				
				// After this select, the 4-byte response to command33 stays in rapdu and is the
				// random input to the MAC at 275. A send added before 275 would replace it.
				byte[] command30 = {(byte)0x00, (byte)0xA4,(byte)0x00,(byte)0x00,0x02,(byte)0xEF,1};
				capdu.setLength(0);
				capdu.append(command30);
				rapdu = ptcs.sendCommandAPDU(capdu);
				byte[] command33 = {(byte)0x00, (byte)0x84,(byte)0x00,(byte)0x00,4};
				capdu.setLength(0);
				capdu.append(command33);
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.data()));
				// Pads "07" on the right to 12 hex digits (6 bytes): "07" becomes "070000000000".
				// A value already 12 or more characters long is used unpadded and would lengthen
				// the record past its Lc.
				String index="07";
				StringBuffer sb = new StringBuffer(index);
				int leng = index.getBytes().length;
				if(leng<12){
				  for(int ii=0;ii<12-leng;ii++){
					  sb.append("0");
				  }
				}
				System.out.println(sb.toString());

		    	// The Long[] is passed as the varargs array, so %1$08X formats in[0]. For example,
		    	// 4200000000 becomes "FA56EA00". Values of 2^32 or more would print more than 8
		    	// digits and shift every field after them.
		    	Long[] in = new Long[1];
				String MAKE_MAX_SINGLE = "4200000000";
		    	in[0] = Long.valueOf(MAKE_MAX_SINGLE);
		    	String make_max_single = String.format("%1$08X",in);
		    	
		    	String MAKE_MAX_SUM = "4200000000";
		    	in[0] = Long.valueOf(MAKE_MAX_SUM);
		    	String make_max_sum = String.format("%1$08X",in);
		    	
		    	String BACK_MAX_SUM = "4200000000";
		    	in[0] = Long.valueOf(BACK_MAX_SUM);
		    	String back_max_sum = String.format("%1$08X",in);
		    	// Eight decimal digits taken as hex text, so the date fills 4 bytes unchanged.
		    	String MAKE_END_DATE = "20110215";
		    	//(1 月剩余次数，2 不限次数)
		    	String DECLARE_MAKE_TYPE = "1";
		    	System.out.println("DECLARE_MAKE_TYPE = " + DECLARE_MAKE_TYPE);
			    // Lc 0x1B = 27 bytes: date 4 + three limits 4 each (12) + padded index 6 + "1" and
			    // DECLARE_MAKE_TYPE together as 1 byte = 23, plus the 4 MAC bytes appended at 275.
			    // DECLARE_MAKE_TYPE must stay one hex digit for this count.
			    String n = "04D600001B"+MAKE_END_DATE+make_max_single+make_max_sum+back_max_sum+sb.toString()+DECLARE_MAKE_TYPE+"1";
			    System.out.println("n = " + n);			   
			    // The MAC covers the whole hex string, header included, keyed with level2key and
			    // started from the 4 random bytes of 245. Lc counts 4 MAC bytes, so doGetMAC must
			    // return 4 bytes.
			    n+=Util.toHexString((byte[])(doMac(rapdu.data(),level2key,n).get("mac")));
				byte[] command14 = Util.HexString2Bytes(n);
				capdu.setLength(0);
				capdu.append(command14);
				System.out.println(HexString.hexify(command14));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				String o = "80E0020007EF02200F0f0067";
				byte[] command15 = Util.HexString2Bytes(o);
				capdu.setLength(0);
				capdu.append(command15);
				System.out.println(HexString.hexify(command15));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// Same pattern as 238: the response data of command32 becomes the MAC random for
				// init_2_postdata at 342.
				byte[] command31 = {(byte)0x00, (byte)0xA4,(byte)0x00,(byte)0x00,0x02,(byte)0xEF,2};
				capdu.setLength(0);
				capdu.append(command31);
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				byte[] command32 = {(byte)0x00, (byte)0x84,(byte)0x00,(byte)0x00,4};
				capdu.setLength(0);
				capdu.append(command32);
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.data()));
				// Pads the 20-character code on the right with '0' to 40 hex digits (20 bytes);
				// the loop counts bytes, which for these ASCII digits equals characters.
				String taxpayercode="12345678900987654321";
				int length = taxpayercode.getBytes().length;
				if(length<40){
					for(int len=0;len<40-length;len++){
						taxpayercode=taxpayercode+"0";
					}
				}
				// Padding counts bytes in the platform default charset, and 325 converts with the
				// same getBytes, so the field is exactly 40 bytes whenever the name encodes to 40
				// bytes or fewer. A longer name is not cut and would overrun the Lc at 325.
				String taxpayername = "示例纳税人名称";
				length = taxpayername.getBytes().length;
				if(length<40){
					for(int ii=0;ii<40-length;ii++){
						taxpayername=taxpayername+" ";
					}
				}
				String ORGAN_CODE="1";			
				
				// Integer[] is used as the varargs array, as at 257; "1" formats to "00000001".
				Integer[] ia = new Integer[1];
                ia[0]=Integer.valueOf(ORGAN_CODE);			
				String DECLARE_TAX_TYPE2="1";
				// Lc 0x6B = 107 bytes: 0001 (2) + card no 8 + machine no 8 + taxpayer no 8 + code
				// 20 + two dates 4 each (8) + three single bytes 3 + name 40 + organ code 4 + "0"
				// and DECLARE_TAX_TYPE2 as 1 byte + "00" 1 = 103, plus the 4-byte MAC appended at
				// 342.
				String init_2_postdata="04D600006B"
					+"0001"				
	                +fcardno
	                +machineno
	                +taxpayerno
	                +taxpayercode
	                +"20110101"
	                +"20211231"
	                +"00"
	                +"00"
	                +"60"
	                +Util.toHexString(taxpayername.getBytes())
	                +String.format("%1$08X",ia)
	                +"0"
	                +DECLARE_TAX_TYPE2
	                +"00";
				System.out.println("fc p :" + init_2_postdata);
				// The MAC again spans header and data, keyed with level2key; its random is the 4
				// bytes returned at 303.
				init_2_postdata+=Util.toHexString((byte[])(doMac(rapdu.data(),level2key,init_2_postdata).get("mac")));
				byte[] command16 = Util.HexString2Bytes(init_2_postdata);
				capdu.setLength(0);
				capdu.append(command16);
				System.out.println(HexString.hexify(command16));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				  // This command and the ones that follow up to 438 are fixed strings with no
				  // derived key or MAC, and are sent and printed in the same way.
				  String q = "80E0020007EF03030F10964C";
				  byte[] command17 = Util.HexString2Bytes(q);
			      capdu.setLength(0);
			      capdu.append(command17);
			      System.out.println(HexString.hexify(command17));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result====="
				  + HexString.hexify(rapdu.sw1())
				  + HexString.hexify(rapdu.sw2()));
			//商品代码、数量（无定义）、金额、税率版本
				  String r1 = "80E0020007FF01000FF00054";
				  byte[] commandr1 = Util.HexString2Bytes(r1);
			      capdu.setLength(0);
			      capdu.append(commandr1);
			      System.out.println(HexString.hexify(commandr1));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result====="
				  + HexString.hexify(rapdu.sw1())
				  + HexString.hexify(rapdu.sw2()));
				  String r2 = "80E0020007FF02000FF00008";
				  byte[] commandr2 = Util.HexString2Bytes(r2);
			      capdu.setLength(0);
			      capdu.append(commandr2);
			      System.out.println(HexString.hexify(commandr2));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result====="
				  + HexString.hexify(rapdu.sw1())
				  + HexString.hexify(rapdu.sw2()));
				  String r3 = "80E0020007FF03000F1000C8";
				  byte[] commandr3 = Util.HexString2Bytes(r3);
			      capdu.setLength(0);
			      capdu.append(commandr3);
			      System.out.println(HexString.hexify(commandr3));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result====="
				  + HexString.hexify(rapdu.sw1())
				  + HexString.hexify(rapdu.sw2()));
				  String r = "80E0020007EF04030F103C53";
				  byte[] command18 = Util.HexString2Bytes(r);
			      capdu.setLength(0);
			      capdu.append(command18);
			      System.out.println(HexString.hexify(command18));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result====="
					+ HexString.hexify(rapdu.sw1())
					+ HexString.hexify(rapdu.sw2()));
				  String s = "80E0020007EF05000F1F0013";
				  byte[] command19 = Util.HexString2Bytes(s);
			      capdu.setLength(0);
			      capdu.append(command19);
			      System.out.println(HexString.hexify(command19));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result====="
				  + HexString.hexify(rapdu.sw1())
				  + HexString.hexify(rapdu.sw2()));
				  String t = "80E0020007EF07000FF00050";
				  byte[] command20 = Util.HexString2Bytes(t);
			      capdu.setLength(0);
			      capdu.append(command20);
			      System.out.println(HexString.hexify(command20));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result====="
				  + HexString.hexify(rapdu.sw1())
				  + HexString.hexify(rapdu.sw2()));
				  
				  String t1 = "80E0020008EF1108F0F001450F";
				  byte[] command42 = Util.HexString2Bytes(t1);
			      capdu.setLength(0);
			      capdu.append(command42);
			      System.out.println(HexString.hexify(command42));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				  
				  String t11 = "80E00200080006090FF000850F";
				  byte[] command421 = Util.HexString2Bytes(t11);
			      capdu.setLength(0);
			      capdu.append(command421);
			      System.out.println(HexString.hexify(command421));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				  
				  String t111 = "8046000004EF110006";
				  byte[] command4211 = Util.HexString2Bytes(t111);
			      capdu.setLength(0);
			      capdu.append(command4211);
			      System.out.println(HexString.hexify(command4211));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 

				  // 特代防伪税控参数1  - 读生产厂商
				  String z = "80EA2F0200";
				  byte[] command26 = Util.HexString2Bytes(z);
			      capdu.setLength(0);
			      capdu.append(command26);
			      System.out.println(HexString.hexify(command26));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				  // 特代防伪税控参数1  - 读一级密钥
				  String z1 = "80EA3F0000";
				  byte[] command27 = Util.HexString2Bytes(z1);
			      capdu.setLength(0);
			      capdu.append(command27);
			      System.out.println(HexString.hexify(command27));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				  //选择根目录
				  String z11 = "00A40000023F00"; 
				  byte[] command271 = Util.HexString2Bytes(z11);
			      capdu.setLength(0);
			      capdu.append(command271);
			      System.out.println(HexString.hexify(command271));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				  //选择目录
				  String z111 = "00A40000022F02"; 
				  byte[] command2711 = Util.HexString2Bytes(z111);
			      capdu.setLength(0);
			      capdu.append(command2711);
			      System.out.println(HexString.hexify(command2711));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				  // Lc 04, so the "pin" setting must be 8 hex digits; a different length makes the
				  // data disagree with Lc.
				  String z1111 = "0020000004" + Util.setting("pin"); 
				  byte[] command27111 = Util.HexString2Bytes(z1111);
			      capdu.setLength(0);
			      capdu.append(command27111);
			      System.out.println(HexString.hexify(command27111));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				  // 验证口令
				  String z11111 = "0020000108" + Util.setting("key"); 
				  byte[] command271111 = Util.HexString2Bytes(z11111);
			      capdu.setLength(0);
			      capdu.append(command271111);
			      System.out.println(HexString.hexify(command271111));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				  // 读随机数
				  String z111111 = "C0F0000010"; 
				  // Its response is split at 497: the first 4 bytes seed the MACs at 501 and 542,
				  // and the remaining bytes are the data that the C0F1 MAC covers.
				  byte[] command2711111 = Util.HexString2Bytes(z111111);
			      capdu.setLength(0);
			      capdu.append(command2711111);
			      System.out.println(HexString.hexify(command2711111));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				  System.out.println("result=====" + HexString.hexify(rapdu.data())); 
				  
				  // Hex text of the response. substring(0, 8) is its first 4 bytes; substring(8)
				  // is the rest. A response shorter than 4 bytes throws
				  // StringIndexOutOfBoundsException, which none of the catch clauses handle.
				  String x = com.fentara.util.Util.toHexString(rapdu.data());
				  System.out.println(com.fentara.util.Util.HexString2Bytes(x.substring(0, 8)));				  
				  System.out.println(x.substring(8));
				  // Kept because rapdu changes several times before 542, where these same 4 bytes
				  // are needed again.
				  byte[] random = Util.HexString2Bytes(x.substring(0, 8));
				  // Lc 04 covers exactly the 4-byte MAC, keyed with level2key over the response
				  // tail from 497, and "08" follows it as a fifth byte after the data.
				  String z1111111 = "C0F1000004"
					  	+com.fentara.util.Util.toHexString((byte[])(doMac(com.fentara.util.Util.HexString2Bytes(x.substring(0, 8)),level2key,x.substring(8)).get("mac")))
					  	+"08";
				  byte[] command27111111 = Util.HexString2Bytes(z1111111);
			      capdu.setLength(0);
			      capdu.append(command27111111);
			      System.out.println(HexString.hexify(command27111111));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
//				C0F9证书明文	验证密码 forTest			
                  String c0f9="C0F9000008" + machinekey;			
				  // Lc 08, matching the 8 bytes that machinekey supplies.
				  byte[]  commandc0f9 = Util.HexString2Bytes(c0f9);
			      capdu.setLength(0);
			      capdu.append(commandc0f9);
			      System.out.println(HexString.hexify(commandc0f9));
		     	  rapdu = ptcs.sendCommandAPDU(capdu);
				  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2()));  
                  
		
				//1007 点票
					  Integer aa[] = new Integer[1];
					  // Left-pads with '0' to 20 hex digits (10 bytes): "999999999999" becomes
					  // "00000000999999999999".
					  String invoiceNO = "999999999999";
					  int ilength = invoiceNO.getBytes().length;
						if(ilength<20){
						  for(int ii=0;ii<20-ilength;ii++){
							  invoiceNO="0"+invoiceNO;
						  }
						}
						System.out.println("invoiceNO=============" + invoiceNO);
						// 1001 formats to "000003E9" and 1100 to "0000044C", each 4 bytes.
						aa[0] = Integer.parseInt("1001");
					  String startNO = String.format("%1$08X" , aa);
					  System.out.println("start=============" + startNO);
						aa[0] = Integer.parseInt("1100");
					  String endNO = String.format("%1$08X" , aa);					  
					  System.out.println("end=============" + endNO);
					  // Lc 0x16 = 22: invoice number 10 + start 4 + end 4 + MAC 4. This MAC covers
					  // only the data fields, not the header, and is keyed with damk, started from the
					  // same 4 bytes of the C0F0 response as the C0F1 MAC.
					  String p2="C0F7000016"
					  	+invoiceNO+startNO+endNO;	
					  // Same fields as p2 minus the 5 header bytes, since this MAC covers only the
					  // data.
					  String tmp = invoiceNO+startNO+endNO;
					  String mac =com.fentara.util.Util.toHexString((byte[])(doMac(random,damk,tmp).get("mac")));
					  byte[] command161 = Util.HexString2Bytes(p2+mac);
				      capdu.setLength(0);
				      capdu.append(command161);
				      System.out.println(HexString.hexify(command161));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
				//97 改用户口令
					  String p11="C0F90000080000000000000000";
					  byte[] commandp11 = Util.HexString2Bytes(p11);
				      capdu.setLength(0);
				      capdu.append(commandp11);
				      System.out.println(HexString.hexify(commandp11));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
					  
					  String p111="C0F90000080000000000000000";
					  byte[] commandp111 = Util.HexString2Bytes(p111);
				      capdu.setLength(0);
				      capdu.append(commandp111);
				      System.out.println(HexString.hexify(commandp111));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
					  
					  String p1111="C0F90000080000000000000000";
					  byte[] commandp1111 = Util.HexString2Bytes(p1111);
				      capdu.setLength(0);
				      capdu.append(commandp1111);
				      System.out.println(HexString.hexify(commandp1111));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
					  
					  String p11111="C0F90000080000000000000000";
					  byte[] commandp11111 = Util.HexString2Bytes(p11111);
				      capdu.setLength(0);
				      capdu.append(commandp11111);
				      System.out.println(HexString.hexify(commandp11111));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
					  //选择根目录	
					  String z11a = "00A40000023F00"; 
					  byte[] command271a = Util.HexString2Bytes(z11a);
				      capdu.setLength(0);
				      capdu.append(command271a);
				      System.out.println(HexString.hexify(command271a));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
					  //选择目录
					  String z111a = "00A40000022F02"; 
					  byte[] command2711a = Util.HexString2Bytes(z111a);
				      capdu.setLength(0);
				      capdu.append(command2711a);
				      System.out.println(HexString.hexify(command2711a));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
					  String z1111a = "0020000004" + Util.setting("pin"); 
					  byte[] command27111a = Util.HexString2Bytes(z1111a);
				      capdu.setLength(0);
				      capdu.append(command27111a);
				      System.out.println(HexString.hexify(command27111a));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 
					  // 验证口令
					  String z11111a = "0020000108" + Util.setting("key"); 
					  byte[] command271111a = Util.HexString2Bytes(z11111a);
				      capdu.setLength(0);
				      capdu.append(command271111a);
				      System.out.println(HexString.hexify(command271111a));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 					  
					  // 选择金税卡目录
					  String z11111b = "00A4000002EF02"; 
					  byte[] command271111b = Util.HexString2Bytes(z11111b);
				      capdu.setLength(0);
				      capdu.append(command271111b);
				      System.out.println(HexString.hexify(command271111b));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2()));						  
					// 读金税卡证书		
					 	  byte[] command05 = Util.HexString2Bytes("00B0000067");
					      capdu.setLength(0);
					      capdu.append(command05);
					      System.out.println(HexString.hexify(command05));
				     	  rapdu = ptcs.sendCommandAPDU(capdu);
						  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2()));						  
					  // Hex text of the record, so each byte takes two characters and byte offset
					  // n starts at character 2n.
					  String ef02 = com.fentara.util.Util.toHexString(rapdu.data());
					  
					  //解析税控卡信息 
					  String fiscalcardno =ef02.substring(4,20);
					  System.out.println("税控卡编号: "+fiscalcardno);
					  // Overwrites the hard-coded machineno and taxpayerno with bytes 10 to 17 and
					  // 18 to 25 of the record; after this they are only printed.
					  machineno =ef02.substring(20,36);
					  
					  System.out.println("税控收款机机器编号: "+machineno);
					  taxpayerno =ef02.substring(36,52);
					  System.out.println("纳税人编码: "+taxpayerno);
					  // The 4 bytes returned here are the MAC random for the command built at 645.
					  String z11111c = "0084000004";
					  byte[] command271111c = Util.HexString2Bytes(z11111c);
				      capdu.setLength(0);
				      capdu.append(command271111c);
				      System.out.println(HexString.hexify(command271111c));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 	
					  
					  // Lc 0x0C = 12 bytes: 8-byte card number read at 630 plus a 4-byte MAC keyed
					  // with level2key over this header and the number.
					  String unlock_command="842401010C"+fiscalcardno;
					  byte[]  command06 = Util.HexString2Bytes(unlock_command+
					  com.fentara.util.Util.toHexString((byte[])
					  (doMac(rapdu.data(),level2key,unlock_command).get("mac"))));
				      capdu.setLength(0);
				      capdu.append(command06);
				      System.out.println(HexString.hexify(command06));
			     	  rapdu = ptcs.sendCommandAPDU(capdu);
					  System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString.hexify(rapdu.sw2())); 	
			}
		} catch (OpenCardPropertyLoadingException e) {
			e.printStackTrace();
		} catch (CardServiceException e) {
			e.printStackTrace();
		} catch (CardTerminalException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// 关闭读卡器

			try {
				// Runs on every path, including when no card was found, so the OpenCard service
				// started at 53 is always stopped.
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls DeduceKey.doDeduce with the user code, card number and keytype, and stores the result
	 * under "user_card_key" for keytype 10 or "fiscal_card_key" for keytype 20. Any other keytype
	 * returns an empty map, and the callers' new String(...) on the null from get would then throw
	 * NullPointerException.
	 */
	private static HashMap deduceKey(String user_code, String fiscal_card_no, int keytype){
		DeduceKey dk = DeduceKey.getInstance();
		HashMap hm = new HashMap(); 
		
		if(keytype==10){
			hm.put("user_card_key", dk.doDeduce(user_code, fiscal_card_no, 10));
		}
		
		if(keytype==20){
			hm.put("fiscal_card_key", dk.doDeduce(user_code, fiscal_card_no, 20));
		}
		
		return hm;        	
	}
	
	// 生成MAC
	private static HashMap doMac(byte[] random, String key, String data){
		// Converts key and data from hex text to bytes and passes the random bytes through
		// unchanged; an odd-length or non-hex key or data string makes the conversion give wrong
		// bytes. The MAC is returned under "mac" for callers to hex-encode and append.
		GetMac gm = GetMac.getInstance();
		HashMap ht = new HashMap();
		ht.put("mac", gm.doGetMAC(random,com.fentara.util.Util.HexString2Bytes(key), com.fentara.util.Util.HexString2Bytes(data)));
		return ht;
	}		
	
	// 加密
	private static HashMap doEncrypt(String key, String data){
		// Converts both hex strings to bytes, encrypts with DataEncrypt and returns the result
		// under "encrypt_data".
		DataEncrypt de = DataEncrypt.getInstance();
		HashMap ht = new HashMap();
	
		ht.put("encrypt_data", de.doDataEncrypt(com.fentara.util.Util.HexString2Bytes(key), com.fentara.util.Util.HexString2Bytes(data)));

		return ht;
	}			
}
