/*
 * Reads a fiscal smart card through OpenCard's PassThruCardService by sending fixed and
 * counter-built APDUs, then parses and prints the returned files. readCard gathers each file's
 * response data as hex text into a map. main slices fields out of that map at fixed character
 * offsets, derives keys through DeduceKey, and decrypts part of EF01 with DataDecrypt. It then
 * calls getMac, which opens a second card session to read the card number and MAC from EF04.
 * readCard and getMac each run a full SmartCard.start/shutdown cycle, so they must run one after
 * the other and never overlap.
 */
package com.fentara.util;

import com.fentara.decrypt.DataDecrypt;
import com.fentara.subkeydeduce.DeduceKey;
import com.fentara.web.applet.ReaderPCSCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import opencard.core.OpenCardException;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.util.PassThruCardService;

import org.bouncycastle.util.encoders.Hex;

public class SmartCard01 {

	/**
	 * Returns null when no card arrives before the timeout, or after an OpenCardException or
	 * ClassNotFoundException. SmartCard is shut down on every path, including the null return.
	 */
	private HashMap readCard() {
		// Keys are "EF01" to "EF06". EF03 and EF05 hold ArrayLists with one hex string per record,
		// and the others hold one hex string each.
		HashMap hm = new HashMap<>();	
		SmartCard sc      = null;// 智能卡
		PassThruCardService ptcs = null;
		CardRequest cr    = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;

		try {
			if (cr == null) {
				SmartCard.start();
				cr = new CardRequest(CardRequest.ANYCARD, null,
					PassThruCardService.class);
				cr.setTimeout(5); // 设置超时时间
            }
            // Blocks until a card is present or the request times out. A timeout gives null, which
            // is handled just below.
            sc = SmartCard.waitForCard(cr);
            System.out.println("SmartCard is Start!");
            if (sc == null){
                System.out.println("卡未插入读卡器");
                return null;
            }
           //建立apdu指令

	       capdu = new CommandAPDU(255);
               //取得卡的服务
           ptcs =
	       (PassThruCardService)sc.getCardService(PassThruCardService.class,
	                                              true);
           // Every command follows the same pattern. It is written as hex text, converted with
           // Util.HexString2Bytes, loaded into the one shared 255-byte CommandAPDU, and sent. Then
           // sw1 and sw2 are printed.
           String hex02 = "00A40000022F02";
           
           byte[] command02 = Util.HexString2Bytes(hex02);
           // capdu is reused for every command, so its length is reset first. Without this, the
           // new bytes would be appended after the previous command.
           capdu.setLength(0);
           capdu.append(command02);
           System.out.println(HexString.hexify(command02));
           // The status words are only printed, and the next command is sent whatever they are.
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));

           // The configured PIN is joined onto the hex text before conversion, so the setting has
           // to be written as hex digits like the rest of the command.
           String hex03 = "0020000004" + Util.setting("pin");
           byte[] command03 = Util.HexString2Bytes(hex03);
           capdu.setLength(0);
           capdu.append(command03);
           System.out.println(HexString.hexify(command03));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));

           // The configured key is joined in the same way as the PIN above.
           String hex04 = "0020000108" + Util.setting("key");
           byte[] command04 = Util.HexString2Bytes(hex04);
           capdu.setLength(0);
           capdu.append(command04);
           System.out.println(HexString.hexify(command04));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           

           String hex05 = "00A4000002EF01";
           byte[] command05 = Util.HexString2Bytes(hex05);
           capdu.setLength(0);
           capdu.append(command05);
           System.out.println(HexString.hexify(command05));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));

           String hex06 = "00B2010425";
           byte[] command06 = Util.HexString2Bytes(hex06);
           capdu.setLength(0);
           capdu.append(command06);
           System.out.println(HexString.hexify(command06));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           System.out.println("result=====" + HexString.hexify(rapdu.data()));
           // main later slices this string by character offset, so each stored byte counts as two
           // characters.
           hm.put("EF01",Util.toHexString(rapdu.data()));
           
           String hex07 = "00A4000002EF02";
           byte[] command07 = Util.HexString2Bytes(hex07);
           capdu.setLength(0);
           capdu.append(command07);
           System.out.println(HexString.hexify(command07));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));

           String hex08 = "00B000003D";
           byte[] command08 = Util.HexString2Bytes(hex08);
           capdu.setLength(0);
           capdu.append(command08);
           System.out.println(HexString.hexify(command08));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           System.out.println("result=====" + HexString.hexify(rapdu.data()));
           hm.put("EF02",Util.toHexString(rapdu.data()));
           
           // i numbers the records from 1 to 7. Each value is written as two hex digits in the
           // third byte of the read command.
           int i = 0;
           String hex09 = "00A4000002EF03";
           ArrayList al = new ArrayList();
           // Each pass sends the select command again before its read, so the loop sends seven
           // selects and seven reads.
           for(int k=0;k<7;k++){           
	           byte[] command09 = Util.HexString2Bytes(hex09);
	           capdu.setLength(0);
	           capdu.append(command09);
	           System.out.println(HexString.hexify(command09));
	           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
	           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
	                              HexString.hexify(rapdu.sw2()));
	
	           // The pre-increment makes the first record "01", and padding turns 7 into "07".
	           String index = Integer.toHexString(++i);
	           if (index.length() < 2){
	               index = "0" + index;
	           }
	           String hex10 = "00B2" + index + "042F";
	           byte[] command10 = Util.HexString2Bytes(hex10);
	           capdu.setLength(0);
	           capdu.append(command10);
	           System.out.println(HexString.hexify(command10));
	           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
	           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
	                              HexString.hexify(rapdu.sw2()));
	           System.out.println("result=====" + HexString.hexify(rapdu.data()));
	           al.add(Util.toHexString(rapdu.data()));
           }
           // The list keeps the read order, so element 0 holds record 01.
           hm.put("EF03", al);
           
           String hex11 = "00A4000002EF04";
           byte[] command11 = Util.HexString2Bytes(hex11);
           capdu.setLength(0);
           capdu.append(command11);
           System.out.println(HexString.hexify(command11));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));

           String hex12 = "00B20104DC";
           byte[] command12 = Util.HexString2Bytes(hex12);
           capdu.setLength(0);
           capdu.append(command12);
           System.out.println(HexString.hexify(command12));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           System.out.println("result=====" + HexString.hexify(rapdu.data()));
           System.out.println("EF04 radpu = " + HexString.hexify(rapdu.data()));
           hm.put("EF04",Util.toHexString(rapdu.data()));
           
           String hex13 = "00A4000002EF05";
           byte[] command13 = Util.HexString2Bytes(hex13);
           capdu.setLength(0);
           capdu.append(command13);
           System.out.println(HexString.hexify(command13));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           String hex14 = "00B2010414";
           byte[] command14 = null;
           int m = 0;
           ArrayList all = new ArrayList();
           // m runs from 1 to 10. Integer.toHexString gives lowercase digits, so 10 becomes "a"
           // and is padded to "0a".
           for(int j=0;j<10;j++){      
	           String index01 = Integer.toHexString(++m);
	           System.out.println("index = " + index01);
	           if (index01.length() < 2){
	               index01 = "0" + index01;
	           }
               hex14= "00B2" + index01 + "0414";
	           command14 = Util.HexString2Bytes(hex14);
	           capdu.setLength(0);
	           capdu.append(command14);
	           System.out.println(HexString.hexify(command14));
	           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
	           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
	                              HexString.hexify(rapdu.sw2()));
	           System.out.println("result=====" + HexString.hexify(rapdu.data()));
	           all.add(Util.toHexString(rapdu.data()));          
           }
           hm.put("EF05",all);
           

           String hex15 = "00A4000002EF06";
           byte[] command15 = Util.HexString2Bytes(hex15);
           capdu.setLength(0);
           capdu.append(command15);
           System.out.println(HexString.hexify(command15));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           
           String hex16 = "00B2010412";
           byte[] command16 = Util.HexString2Bytes(hex16);
           capdu.setLength(0);
           capdu.append(command16);
           System.out.println(HexString.hexify(command16));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           System.out.println("result=====" + HexString.hexify(rapdu.data()));
           hm.put("EF06",Util.toHexString(rapdu.data()));
           
           // Unlike the earlier loops, this select is sent only once and is followed by 200 reads.
           String hex17 = "00A4000002FF0B";
           byte[] command17 = Util.HexString2Bytes(hex17);
           capdu.setLength(0);
           capdu.append(command17);
           System.out.println(HexString.hexify(command17));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           
           int n = 0;
           ArrayList ainvo = new ArrayList();
           // n runs from 1 to 200, and 200 gives "c8". The value never exceeds two hex digits, so
           // one pad character is enough. These responses are only printed, and the map gets no
           // entry for them.
           for(int q=0;q<200;q++){      
	           String index02 = Integer.toHexString(++n);
	           System.out.println("index = " + index02);
	           if (index02.length() < 2){
	        	   index02 = "0" + index02;
	           }
               String hex18= "00B2" + index02 + "0425";
	           byte[] command18 = Util.HexString2Bytes(hex18);
	           capdu.setLength(0);
	           capdu.append(command18);
	           System.out.println(HexString.hexify(command18));
	           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
	           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
	                              HexString.hexify(rapdu.sw2()));
	           System.out.println("result=====" + HexString.hexify(rapdu.data()));      
           }
		} catch (OpenCardException ex) {
            ex.printStackTrace();
            return null;
		}catch (ClassNotFoundException e) {			
			e.printStackTrace();
			return null;
		}finally {
            try {
				// Shutting down here lets getMac call SmartCard.start again later in main.
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}
		}
		return hm;
	}
	
	/**
	 * Expects readCard to have filled EF01 to EF06, and ends at once on null (no card, or a failed
	 * read). A missing key stops main with an exception before later fields are printed.
	 */
	public static void main(String args[]) throws ReaderPCSCException{
		SmartCard01 sc01 = new SmartCard01();
		HashMap hm = sc01.readCard();
		System.out.println();
		if (hm == null) {
			return;
		}
		
		// EF06 layout in hex characters: 0–16 is the machine number, 16–32 the card number, and
		// the rest is data. A string shorter than 32 characters throws
		// StringIndexOutOfBoundsException.
		String ef06 = (String)hm.get("EF06");
        System.out.println(ef06);
        String machine_no = ef06.substring(0, 16);
        System.out.println("税控收款机机器编号："+machine_no);
        // skkh is reused below as the card number for all three key derivations.
        String skkh = ef06.substring(16, 32);
        System.out.println("税控卡编号: " + skkh);
        String ef06data = ef06.substring(32);
        System.out.println("数据: " + ef06data);
        
        // EF02 layout: 0–2 flag, 2–4 count, 4–20 taxpayer code, 20–28 and 28–36 dates printed as
        // raw hex, and the name from 42 onward. Characters 36–42 are not printed.
        String ef02 = (String)hm.get("EF02");
        System.out.println(ef02);
        System.out.println("卡类型标志： "+ef02.substring(0, 2));
        System.out.println("税控收款机数量： "+ef02.substring(2, 4));
        String taxpayer_no = ef02.substring(4, 20);
        System.out.println("纳税人编码： "+taxpayer_no);
        System.out.println("应用启用日期： "+ef02.substring(20, 28));
        System.out.println("应用有效日期： "+ef02.substring(28, 36));
        // new String(byte[]) decodes with the JVM default charset, so how a non-ASCII name prints
        // depends on that setting.
        System.out.println("纳税人单位名称: "+new String(Util.HexString2Bytes(ef02.substring(42))));
        HashMap servletHm;
        /*
		 * 由纳税人代码、税控卡编号获取客户维护密钥
		 * 参数分别为：纳税人代码  税控卡编号  10：底层卡维护密钥; 20: 二级密钥及MAC维护密钥;
		 * 返回值为密钥的16进制编码
		 */
		servletHm = deduceKey(taxpayer_no,skkh,10);		
		// The result is cast to byte[] and read as text. The block comment above says it is the
		// key's hex encoding.
		byte byt[] = (byte[])servletHm.get("user_card_key");
		String damk = new String(byt);
		System.out.println("damk : "+damk);
		
		/*
		 * 由纳税人代码、税控卡编号获取二级密钥
		 */
		// Type 20 stores its result under "fiscal_card_key" and type 10 under "user_card_key". The
		// key read back must match the type passed in, or get returns null.
		servletHm = deduceKey(taxpayer_no,skkh,20);
		byte byt1[] = (byte[])servletHm.get("fiscal_card_key");
		String level2key = new String(byt1);
		System.out.println("level2key : "+level2key);
		
		/*
		 * 由税控收款机机器编号、税控卡编号获取维护密钥
		 */
		servletHm = deduceKey(machine_no,skkh,10);
		byte byt2[] = (byte[])servletHm.get("user_card_key");
		String fiscalkey = new String(byt2);
		System.out.println("fiscalkey : "+fiscalkey);
		
		
        // EF01 layout: 0–16 card number, 18–66 ciphertext (48 characters, 24 bytes), and MAC2 from
        // 66. Characters 16–18 are skipped.
        String ef01 = (String)hm.get("EF01");
        System.out.println(ef01);
        System.out.println("税控卡编号： "+ef01.substring(0, 16));
        String data = ef01.substring(18, 66);
        System.out.println("税控数据密文： "+data);
        System.out.println("MAC2： "+ef01.substring(66));

        // The hex text is turned into bytes and back into hex with Bouncy Castle, which gives
        // lowercase. doDecrypt then turns both strings into bytes again.
        String decrypt_key= new String(Hex.encode(Util.HexString2Bytes(level2key)));
        String decrypt_data = new String(Hex.encode(Util.HexString2Bytes(data)));
        System.out.println(doDecrypt(decrypt_key,decrypt_data).get("decrypt_data"));
        String x = Util.toHexString((byte[])doDecrypt(decrypt_key,decrypt_data).get("decrypt_data"));
        System.out.println(x);
        System.out.println(x.length());
        // x.substring(2, 10) skips the first byte of the plaintext. The date is printed as raw hex
        // text.
        System.out.println("开票截止日期: " + x.substring(2, 10));       
        new String(Util.HexString2Bytes(x.substring(10, 18)));
        // Each limit is 8 hex characters parsed as a long, so FFFFFFFF fits. Every
        // Integer.valueOf(..., 16) below throws NumberFormatException from 80000000 up.
        System.out.println("单张发票开票金额限额: " + Long.valueOf((x.substring(10, 18)), 16));
        System.out.println("发票累计金额限额: " + Long.valueOf((x.substring(18, 26)), 16));
        System.out.println("退票累计金额限额: " + Long.valueOf((x.substring(26, 34)), 16));  
        // The layout continues with 12 characters of index numbers (34–46), then flags and a key
        // identifier to the end.
        System.out.println("税种税目索引号: " + x.substring(34, 46)); 
        System.out.println("明细申报标志与税控码密钥标识符: " + x.substring(46)); 
		    
		 // Records come from readCard in read order, 01 to 07.
		 ArrayList ef03 = (ArrayList) hm.get("EF03");
		 Iterator ite = ef03.iterator();
		 while(ite.hasNext()){
			 String szsm = (String)ite.next();
			 // A record equal to this all-zero string is skipped. Any other string, including one
			 // of a different length, is parsed.
			 if("0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".equals(szsm)){
				 continue;
			 }
			 // Record layout: 2 + 8 + 4 + 40 + 40 = 94 characters. For example, a rate field of
			 // "0011" prints 17. The Chinese name is trimmed, and the English name is not.
			 System.out.println("税种税目索引号: " + szsm.substring(0, 2));
			 System.out.println("经营税种项目代码: " + szsm.substring(2, 10));
			 System.out.println("税率: " + Integer.valueOf(szsm.substring(10,14), 16));
			 System.out.println(szsm.substring(14,54));
			 System.out.println("经营项目中文名称: " + new String(Util.HexString2Bytes(szsm.substring(14,54))).trim());
			 System.out.println("经营项目英文名称: " + new String(Util.HexString2Bytes(szsm.substring(54,94))));
		 }
				
		   // Record layout: 20-character code, then 8-character start number, 8-character end
		   // number and 4-character roll count, each parsed from hex. For example, "00000064"
		   // gives 100.
		   ArrayList ef05 = (ArrayList) hm.get("EF05");
		   Iterator it = ef05.iterator();
		   while(it.hasNext()){
			 String fp = (String)it.next();
			 System.out.println(fp);
			 System.out.println("发票代码: " + fp.substring(0, 20));
			 System.out.println("发票起始号: " + Integer.valueOf(fp.substring(20, 28), 16));
			 System.out.println("发票终止号: " + Integer.valueOf(fp.substring(28, 36), 16));
			 System.out.println("发票卷数: " + Integer.valueOf(fp.substring(36, 40), 16));
		   }
		   // EF04 layout: 0–2 flag, 2–18 card number, 18–26 and 26–34 dates, then counts printed
		   // as raw hex. getMac reads the card number and MAC at these same offsets.
		   String ef04 = (String)hm.get("EF04");
		   System.out.println(ef04);
		   System.out.println("汇总标志：" + ef04.substring(0, 2));
		   System.out.println("税控卡编号：" + ef04.substring(2, 18));
		   System.out.println("数据起始日期：" + ef04.substring(18, 26));
		   System.out.println("数据截止日期：" + ef04.substring(26, 34));
		   System.out.println("正常发票份数：" + ef04.substring(34, 42));
		   System.out.println("退票份数：" + ef04.substring(42, 46));
		   System.out.println("废票份数：" + ef04.substring(46, 50));
		   System.out.println("税种税目索引号：" + ef04.substring(50, 62));
		   // Six 8-character amounts make 48 characters. For example, "000003E8" prints 1000.
		   // back_sum below has the same layout.
		   String normal_sum = ef04.substring(62, 110); 
		   System.out.println("正常发票分类累计金额：" +normal_sum);
		   System.out.println("税种税目1正常发票金额：" + Integer.valueOf(normal_sum.substring(0, 8), 16));
		   System.out.println("税种税目2正常发票金额：" + Integer.valueOf(normal_sum.substring(8, 16), 16));
		   System.out.println("税种税目3正常发票金额：" + Integer.valueOf(normal_sum.substring(16, 24), 16));
		   System.out.println("税种税目4正常发票金额：" + Integer.valueOf(normal_sum.substring(24, 32), 16));
		   System.out.println("税种税目5正常发票金额：" + Integer.valueOf(normal_sum.substring(32, 40), 16));
		   System.out.println("税种税目6正常发票金额：" + Integer.valueOf(normal_sum.substring(40, 48), 16));
		   
		   String back_sum = ef04.substring(110, 158);         
		   System.out.println("退票分类累计金额：" +back_sum);
		   System.out.println("税种税目1退票金额：" + Integer.valueOf(back_sum.substring(0, 8), 16));
		   System.out.println("税种税目2退票金额：" + Integer.valueOf(back_sum.substring(8, 16), 16));
		   System.out.println("税种税目3退票金额：" + Integer.valueOf(back_sum.substring(16, 24), 16));
		   System.out.println("税种税目4退票金额：" + Integer.valueOf(back_sum.substring(24, 32), 16));
		   System.out.println("税种税目5退票金额：" + Integer.valueOf(back_sum.substring(32, 40), 16));
		   System.out.println("税种税目6退票金额：" + Integer.valueOf(back_sum.substring(40, 48), 16));
		   
		   // The two totals follow the per-item sums at 158–166 and 166–174.
		   System.out.println("税控卡正常发票总累计金额：" + Integer.valueOf(ef04.substring(158, 166), 16));
		   System.out.println("税控卡退票总累计金额：" + Integer.valueOf(ef04.substring(166, 174), 16));
		   System.out.println("状态字：" + ef04.substring(174, 176));
		   System.out.println("申报数据MAC：" + ef04.substring(176, 184));
		   // The signature ends at character 440 (220 bytes). A shorter EF04 string throws
		   // StringIndexOutOfBoundsException here.
		   System.out.println("电子签名：" + ef04.substring(184, 440));
		   
		   
		   	
		// Starts a second card session after readCard's shutdown. The card must still be in the
		// reader.
		HashMap hm1 = getMac();
		System.out.println(hm1);
				
	}
	
	/**
	 * keytype chooses both the deduction type and the map key: 10 gives "user_card_key" and 20
	 * gives "fiscal_card_key". Any other value returns an empty map, so the caller's get returns
	 * null.
	 */
	private static HashMap deduceKey(String user_code, String fiscal_card_no, int keytype){
		DeduceKey dk = DeduceKey.getInstance();
		HashMap hm = new HashMap();
		if (keytype == 10)
		  hm.put("user_card_key",dk.doDeduce(user_code,fiscal_card_no,10));
		if (keytype == 20)
		  hm.put("fiscal_card_key",dk.doDeduce(user_code,fiscal_card_no,20));
		return hm;
		
	}
	
	/**
	 * Both arguments are hex text and are converted to bytes before decryption. A fresh map is
	 * built on each call, so calling it twice decrypts twice.
	 */
	private static HashMap doDecrypt(String key, String data) {
        DataDecrypt de = DataDecrypt.getInstance();
        HashMap ht = new HashMap();
        ht.put("decrypt_data", de.doDataDecrypt(Util.HexString2Bytes(key),
                Util.HexString2Bytes(data)));
        return ht;
    }
	
	/**
	 * Repeats readCard's opening commands, then reads EF02 (printed only) and EF04. It returns an
	 * empty map, not null, when no card arrives or an OpenCard or ClassNotFound error occurs.
	 * "FiscalCardNo" and "MAC" are set only when every step completes.
	 */
	private static HashMap getMac() throws ReaderPCSCException{
		SmartCard sc = null; // 智能卡
		PassThruCardService ptcs = null;
		CardRequest cr = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;
		String fiscalno ="";
		String fmac = "";
		HashMap mac = new HashMap();
		try {
			if (cr == null) {
				SmartCard.start();
				cr = new CardRequest(CardRequest.ANYCARD, null,
						PassThruCardService.class);
				cr.setTimeout(5); // 设置超时时间
                System.out.println("SmartCard is Start!");
            }
            sc = SmartCard.waitForCard(cr);
            if (sc == null){
                System.out.println("卡未插入读卡器");
                // Returns the still-empty map, so callers cannot tell a missing card from a failed
                // read by null.
                return mac;
            }
           //建立apdu指令

	       capdu = new CommandAPDU(255);
               //取得卡的服务
           ptcs =
	       (PassThruCardService)sc.getCardService(PassThruCardService.class,
	                                              true);
           String hex02 = "00A40000022F02";
           byte[] command02 = Util.HexString2Bytes(hex02);
           capdu.setLength(0);
           capdu.append(command02);
           System.out.println(HexString.hexify(command02));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));

           String hex03 = "0020000004" + Util.setting("pin");
           byte[] command03 = Util.HexString2Bytes(hex03);
           capdu.setLength(0);
           capdu.append(command03);
           System.out.println(HexString.hexify(command03));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));

           String hex04 = "0020000108" + Util.setting("key");
           byte[] command04 = Util.HexString2Bytes(hex04);
           capdu.setLength(0);
           capdu.append(command04);
           System.out.println(HexString.hexify(command04));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));	    	           

           String hex05 = "00A4000002EF02";
           byte[] command05 = Util.HexString2Bytes(hex05);
           capdu.setLength(0);
           capdu.append(command05);
           System.out.println(HexString.hexify(command05));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           
           String hex06 = "00B000003D";
           byte[] command06 = Util.HexString2Bytes(hex06);
           capdu.setLength(0);
           capdu.append(command06);
           System.out.println(HexString.hexify(command06));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           System.out.println("result=====" + HexString.hexify(rapdu.data()));
           
           String hex07 = "00A4000002EF04";
           byte[] command07 = Util.HexString2Bytes(hex07);
           capdu.setLength(0);
           capdu.append(command07);
           System.out.println(HexString.hexify(command07));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));

           String hex08 = "00B20104DC";
           byte[] command08 = Util.HexString2Bytes(hex08);
           capdu.setLength(0);
           capdu.append(command08);
           System.out.println(HexString.hexify(command08));
           rapdu = (ResponseAPDU) ptcs.sendCommandAPDU(capdu);
           System.out.println("result=====" + HexString.hexify(rapdu.sw1()) +
                              HexString.hexify(rapdu.sw2()));
           System.out.println("result=====" + HexString.hexify(rapdu.data()));
           // HexString.hexify puts spaces and line breaks into its output. Removing them here
           // leaves two characters per byte, so the offsets below match main's EF04 slicing.
           String data = HexString.hexify(rapdu.data()).replaceAll(" ", "");
           data = data.replaceAll("\n", "");
           // Characters 2–18 are the card number, the same slice main prints from EF04.
           fiscalno = data.substring(2,18);
           System.out.println("fiscalno===========" + fiscalno);
           mac.put("FiscalCardNo",fiscalno);
           // Characters 176–184 are the MAC, the same slice main labels as the report-data MAC.
           fmac = data.substring(176, 184);
           System.out.println("mac===========" + fmac);
           mac.put("MAC",fmac);
		} catch (OpenCardException ex) {
            ex.printStackTrace();
            return mac;
		}catch (ClassNotFoundException e) {			
			e.printStackTrace();
			return mac;
		}finally {
            try {
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}
		}	
		return mac;
	}

}
