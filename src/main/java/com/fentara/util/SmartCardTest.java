/*
 * Reads a tax-control card through javax.smartcardio and turns its files into nested maps of named
 * fields. main calls read. read calls readUserCard, which uses getCTerminal to pick a reader, then
 * selects, authenticates and reads EF01–EF06 and FF0B, storing each record as hex text keyed by
 * file name. read then cuts fixed hex offsets out of each record. It derives keys with deduceKey,
 * using the taxpayer code or machine number together with the card number, and decrypts part of
 * EF01 through doDecrypt with the type-20 key. EF06 has to be read before FF0B, because FF0B is
 * selected by the identifier at the tail of EF06.
 */
package com.fentara.util;

import com.fentara.decrypt.DataDecrypt;
import com.fentara.subkeydeduce.DeduceKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import opencard.core.util.HexString;

import org.bouncycastle.util.encoders.Hex;

public class SmartCardTest {
	public static void main(String[] args) {
		read();
		
	}
	
	/**
	 * Builds cardinfo from the raw hex strings and returns 0 on every path that completes, whether
	 * or not a card was read. Each substring offset below counts hex characters, two per card
	 * byte, so each field's width in bytes is half its span.
	 */
	public static int read() {
		HashMap<String, Object> tmp = readUserCard();
		System.out.println("tmp = "+tmp);
		// A null or empty map means no card, or a CardException partway, which empties the map.
		if (tmp == null || tmp.isEmpty()) {
			return 0 ;
		}
		
		HashMap cardinfo = new HashMap();
		
		// 取EF06信息（税控收款机号等信息）
		String str01 = (String) tmp.get("EF06");
		// EF06 is read as 0x12 = 18 bytes, giving 36 hex characters: 16 for the machine number, 16
		// for the card number, and the last 4 used by readUserCard to select FF0B. A record
		// shorter than 32 characters throws StringIndexOutOfBoundsException here.
		String machine_no = str01.substring(0,16);
		System.out.println("税控收款机机器编号："+machine_no);
		String skkh = str01.substring(16,32);
		System.out.println("税控卡编号: "+skkh);
		HashMap ef06 = new HashMap();
		ef06.put("JQBH", machine_no);
		ef06.put("SKKH", skkh);
		cardinfo.put("EF06", ef06);
		
		// 取EF02信息（税控卡基本信息等）
		String str02 = (String) tmp.get("EF02");
		HashMap ef02 = new HashMap();
		System.out.println("卡类型标志： "+str02.substring(0, 2));
		ef02.put("JQLX", str02.substring(0, 2));
		System.out.println("税控收款机数量： "+str02.substring(2, 4));
		ef02.put("JQSL", str02.substring(2, 4));
		String taxpayer_no = str02.substring(4, 20);
		System.out.println("纳税人编码： "+taxpayer_no);
		ef02.put("NSRWJDM", taxpayer_no);
		System.out.println("应用启用日期： "+str02.substring(20, 28));
		ef02.put("QYRQ", str02.substring(20, 28));
		System.out.println("应用有效日期： "+str02.substring(28, 36));
		ef02.put("YXRQ", str02.substring(28, 36));
		System.out.println("应用类型标识: "+str02.substring(36, 38));
		ef02.put("LXBS", str02.substring(36, 38));
		System.out.println("应用版本: "+str02.substring(38, 40));
		ef02.put("YYBB", str02.substring(38, 40));
		System.out.println("发卡方自定义FCI数据: "+str02.substring(40, 42));
		ef02.put("FCI", str02.substring(40, 42));
		// EF02 is read as 0x3D = 61 bytes, giving 122 hex characters, so the name occupies
		// characters 42 to 122. It is decoded with the platform default charset, and the stored
		// copy is trimmed.
		System.out.println("纳税人单位名称: " + new String(Util.HexString2Bytes(str02.substring(42))));
		ef02.put("NSRMC", new String(Util.HexString2Bytes(str02.substring(42))).trim());
		cardinfo.put("EF02", ef02);
		
		//根据纳税人编码和税控卡号推导密钥
		 HashMap servletHm;
		 // A fresh map comes back from each call, so servletHm is overwritten rather than merged.
		 // Each read below must use the key that matches the type just passed.
		 servletHm = deduceKey(taxpayer_no,skkh,10);
		 
		 String damk =  new String((byte[]) servletHm.get("user_card_key"));
	     System.out.println("damk : " + damk);

		 servletHm = deduceKey(taxpayer_no,skkh,20);
		 
		 // The map key must match the keytype passed to deduceKey. Type 20 fills only
		 // "fiscal_card_key" and type 10 fills only "user_card_key", so a mismatch gives null
		 // here.
		 String level2key =  new String((byte[]) servletHm.get("fiscal_card_key"));
		 System.out.println("level2key : " + level2key);
		 
		 //根据机器编号和税控卡号推导密钥
		 servletHm = deduceKey(machine_no,skkh,10);
		 
		 // Same derivation as damk, but with the machine number in place of the taxpayer code.
		 String fiscalkey =  new String((byte[]) servletHm.get("user_card_key"));
		 System.out.println("fiscalkey : " + fiscalkey);
		 
		// 取EF01信息（税控卡基本信息等）
		str02 = (String) tmp.get("EF01");
		System.out.println("税控卡编号："+str02.substring(0, 16));
		ef02 = new HashMap();
		ef02.put("SKKH", str02.substring(0, 16));
		ef02.put("BSF", str02.substring(16, 18));
		// EF01 is read as 0x25 = 37 bytes, giving 74 hex characters: 16 for the card number, 2 for
		// the flag, 48 of ciphertext at 18–66, and the last 8 printed as MAC2.
		String data = str02.substring(18,66);
		System.out.println("税控数据密文："+data);
		System.out.println("MAC2："+str02.substring(66));
		 
		//解密EF01数据域
 		String decrypt_key =  new String(Hex.encode(Util.HexString2Bytes(level2key)));
		// The key and the ciphertext are each turned from hex text into bytes and re-encoded as
		// hex text with Bouncy Castle's Hex. doDecrypt then turns them back into bytes with
		// Util.HexString2Bytes.
		String decrypt_data =  new String(Hex.encode(Util.HexString2Bytes(data)));
		String x = Util.toHexString((byte[])doDecrypt(decrypt_key,decrypt_data).get("decrypt_data"));
		System.out.println(x);
		// Offsets index the decrypted bytes rendered as hex, and characters 0–2 are skipped. Each
		// limit is 8 hex characters parsed as a long; for example "000186A0" gives 100000, and
		// even "FFFFFFFF" fits.
		System.out.println("开票截止日期: "+ x.substring(2, 10));
		ef02.put("KPJZRQ", x.substring(2, 10));
		System.out.println("单张发票开票金额限额: "+ Long.valueOf(x.substring(10, 18), 16));
		ef02.put("DZLJJE",  Long.valueOf(x.substring(10, 18), 16));
		System.out.println("发票累计金额限额: "+ Long.valueOf(x.substring(18, 26), 16));
		ef02.put("YKPLJJE",  Long.valueOf(x.substring(18, 26), 16));
		System.out.println("退票累计金额限额: "+ Long.valueOf(x.substring(26, 34), 16));
		ef02.put("YTPLJJE",  Long.valueOf(x.substring(26, 34), 16));
		System.out.println("税种税目索引号: "+ x.substring(34, 46));
		ef02.put("SZSMINDE",   x.substring(34, 46));
		System.out.println("明细申报标志: "+ x.substring(46, 47));
		ef02.put("MXSBBZ",   x.substring(46, 47));
		cardinfo.put("EF01", ef02);
		
		 
		//候选发票代码
		ArrayList al05 = (ArrayList) tmp.get("EF05");
		// EF05 holds 10 records of 0x14 = 20 bytes, giving 40 hex characters each. The code field
		// takes 20 characters, followed by two 8-character numbers and a 4-character roll count.
		Iterator it = al05.iterator();
		ArrayList ef05 = new ArrayList();
		while(it.hasNext()){
			HashMap tmpfp = new HashMap();
			String fp = (String) it.next();
			// 发票代码
			System.out.println("发票代码: "+ fp.substring(0, 20));
			tmpfp.put("FPDM", fp.substring(0, 20));
			// 起始号
			System.out.println("发票起始号: "+ Integer.valueOf(fp.substring(20, 28), 16));
			tmpfp.put("QSH", Integer.valueOf(fp.substring(20, 28), 16));
			// 终止号
			System.out.println("发票终止号: "+ Integer.valueOf(fp.substring(28, 36), 16));
			tmpfp.put("JZH", Integer.valueOf(fp.substring(28, 36), 16));
			// 卷数
			System.out.println("发票卷数: "+ Integer.valueOf(fp.substring(36, 40), 16));
			tmpfp.put("JS", Integer.valueOf(fp.substring(36, 40), 16));
			ef05.add(tmpfp);
		}
		cardinfo.put("EF05", ef05);
		
		// 稅種稅目數據
		ArrayList al03 = (ArrayList) tmp.get("EF03");
		Iterator ite = al03.iterator();
		ArrayList ef03 = new ArrayList();
		while(ite.hasNext()){
			HashMap tmpszsm = new HashMap();
			String szsm = (String) ite.next();
			// Records equal to this all-zero string are skipped, so slots that hold no entry
			// produce no map. Any other record must be at least 94 hex characters long.
			if ("0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".equals(szsm)) {
				continue;
			}
			System.out.println(ef03);
			// 稅種稅目索引號
			System.out.println("税种税目索引号: "+ szsm.substring(0, 2));
			tmpszsm.put("SZSMINDEX", szsm.substring(0, 2));
			// 經營稅種項目代碼
			System.out.println("经营税种项目代码: "+ szsm.substring(2, 10));
			tmpszsm.put("SZSMDM", szsm.substring(2, 10));
			// 稅率
			System.out.println("税率: "+ Integer.valueOf(szsm.substring(10, 14), 16));
			// The rate is 4 hex characters, for example "0011" gives 17.
			tmpszsm.put("SL", Integer.valueOf(szsm.substring(10, 14), 16));
			// 經營項目中文名稱
			System.out.println("经营项目中文名称: "+ new String(Util.HexString2Bytes(szsm.substring(14, 54))).trim());
			// Each name is 40 hex characters (20 bytes), decoded with the default charset and
			// trimmed of padding spaces.
			tmpszsm.put("ZWMC",new String(Util.HexString2Bytes(szsm.substring(14, 54))).trim());
			// 經營項目英文名稱
			System.out.println("经营项目英文名称: "+ new String(Util.HexString2Bytes(szsm.substring(54, 94))).trim());
			tmpszsm.put("EWMC", new String(Util.HexString2Bytes(szsm.substring(54, 94))).trim());
			ef03.add(tmpszsm);
		}
		cardinfo.put("EF03", ef03);
		
		// 取EF04信息（稅控卡綜合信息文件）
		 String stref04 = (String) tmp.get("EF04");
		 String flag = stref04.substring(0, 2);
		 HashMap ef04 = new HashMap();
		 // Only flag "01" is parsed. Any other flag leaves ef04 empty but still stores it under
		 // "EF04".
		 if("01".equals(flag)){
			 String fiscalno = stref04.substring(2, 18);
			 String startdate = stref04.substring(18, 26);
			 String enddate = stref04.substring(26, 34);
			 // Counts and sums are parsed from hex and stored as decimal strings. For example,
			 // "0000000A" becomes "10".
			 String normalcnt = Integer.toString(Integer.parseInt(stref04.substring(34, 42), 16), 10);
			 String backcnt = Integer.toString(Integer.parseInt(stref04.substring(42, 46), 16), 10);
			 String deposecnt = Integer.toString(Integer.parseInt(stref04.substring(46, 50), 16), 10);
			 
			 String index1= Integer.toString(Integer.parseInt(stref04.substring(50, 52), 16), 10);
			 String index2= Integer.toString(Integer.parseInt(stref04.substring(52, 54), 16), 10);
			 String index3= Integer.toString(Integer.parseInt(stref04.substring(54, 56), 16), 10);
			 String index4= Integer.toString(Integer.parseInt(stref04.substring(56, 58), 16), 10);
			 String index5= Integer.toString(Integer.parseInt(stref04.substring(58, 60), 16), 10);
			 String index6= Integer.toString(Integer.parseInt(stref04.substring(60, 62), 16), 10);
			 
			 // The six per-index normal sums and the six per-index refund sums are each 8 hex
			 // characters, parsed as long so that values above 7FFFFFFF do not overflow.
			 String normalsum1 = Long.toString(Long.parseLong(stref04.substring(62, 70), 16), 10);
			 String normalsum2 = Long.toString(Long.parseLong(stref04.substring(70, 78), 16), 10);
			 String normalsum3 = Long.toString(Long.parseLong(stref04.substring(78, 86), 16), 10);
			 String normalsum4 = Long.toString(Long.parseLong(stref04.substring(86, 94), 16), 10);
			 String normalsum5 = Long.toString(Long.parseLong(stref04.substring(94, 102), 16), 10);
			 String normalsum6 = Long.toString(Long.parseLong(stref04.substring(102, 110), 16), 10);
			 
			 String backsum1 =  Long.toString(Long.parseLong(stref04.substring(110, 118), 16), 10);
			 String backsum2 =  Long.toString(Long.parseLong(stref04.substring(118, 126), 16), 10);
			 String backsum3 =  Long.toString(Long.parseLong(stref04.substring(126, 134), 16), 10);
			 String backsum4 =  Long.toString(Long.parseLong(stref04.substring(134, 142), 16), 10);
			 String backsum5 =  Long.toString(Long.parseLong(stref04.substring(142, 150), 16), 10);
			 String backsum6 =  Long.toString(Long.parseLong(stref04.substring(150, 158), 16), 10);
			 
			 String normalsum = Long.toString(Long.parseLong(stref04.substring(158, 166), 16), 10);
			 String backsum = Long.toString(Long.parseLong(stref04.substring(166, 174), 16), 10);
			 
			 String state = stref04.substring(174, 176);
			 String mac = stref04.substring(176, 184);
			 
			 System.out.println("mac==========="+mac);
                                      
			 // EF04 is read as 0xDC = 220 bytes, giving 440 hex characters, so dg spans exactly to
			 // the end of a full record. It is not stored in ef04.
			 String dg = stref04.substring(184, 440);
			 
			 ef04.put("fiscalno", fiscalno);
			 ef04.put("startdate", startdate);
			 ef04.put("enddate", enddate);
			 ef04.put("normalcnt", normalcnt);
			 ef04.put("backcnt", backcnt);
			 ef04.put("deposecnt", deposecnt);
			 
			 ef04.put("index1", index1);
			 ef04.put("index2", index2);
			 ef04.put("index3", index3);
			 ef04.put("index4", index4);
			 ef04.put("index5", index5);
			 ef04.put("index6", index6);
			 
			 ef04.put("normalsum1", normalsum1);
			 ef04.put("normalsum2", normalsum2);
			 ef04.put("normalsum3", normalsum3);
			 ef04.put("normalsum4", normalsum4);
			 ef04.put("normalsum5", normalsum5);
			 ef04.put("normalsum6", normalsum6);
			 
			 ef04.put("backsum1", backsum1);
			 ef04.put("backsum2", backsum2);
			 ef04.put("backsum3", backsum3);
			 ef04.put("backsum4", backsum4);
			 ef04.put("backsum5", backsum5);
			 ef04.put("backsum6", backsum6);
			 
			 ef04.put("normalsum", normalsum);
			 ef04.put("backsum",backsum);
			 
			 ef04.put("state",state);
			 ef04.put("mac",mac);
			 
		 }
		 cardinfo.put("EF04", ef04);
		 
		 // 取FF0B信息（发票使用情况信息文件）
		 ArrayList ff = (ArrayList) tmp.get("FF0B");
		 // readUserCard has already dropped all-zero FF0B records, so this check only repeats that
		 // filter.
		 ite = ff.iterator();
		 ArrayList ff0b = new ArrayList();
		 while(ite.hasNext()){
			 HashMap tmpff0b = new HashMap();
			 String strff = (String)ite.next();
			 System.out.println("strff : "+strff);
			 if("00000000000000000000000000000000000000000000000000000000000000000000000000".equals(strff)){
				 continue;
			 }
			 System.out.println(strff);
			 // 发票代码
			 System.out.println("发票代码: "+ strff.substring(0, 20));
			 tmpff0b.put("FPDM", strff.substring(0, 20));
			 // 发票起始号
			 System.out.println("发票起始号: "+ strff.substring(20, 28));
			 // The start and end numbers are printed as raw hex but stored as integers. For
			 // example, "00000064" is stored as 100.
			 tmpff0b.put("FPQSH", Integer.valueOf(strff.substring(20, 28), 16));
			 // 发票截止号
			 System.out.println("发票截止号: "+ strff.substring(28, 36));
			 tmpff0b.put("FPJZH", Integer.valueOf(strff.substring(28, 36), 16));
			 // 正常发票份数
			 System.out.println("正常发票份数: "+ strff.substring(36, 38));
			 // Each count is 2 hex characters (one byte), so it ranges from 0 to 255.
			 tmpff0b.put("ZCPFS", Integer.parseInt(strff.substring(36, 38), 16));
			 // 退票份数
			 System.out.println("退票份数: "+ strff.substring(38, 40));
			 tmpff0b.put("TPFS", Integer.parseInt(strff.substring(38, 40), 16));
			 // 废票份数
			 System.out.println("废票份数: "+ strff.substring(40, 42));
			 tmpff0b.put("FPFS", Integer.parseInt(strff.substring(40, 42), 16));
			 // 正常票总金额
			 System.out.println("正常票总金额: "+ Long.valueOf(strff.substring(42, 50), 16));
			 tmpff0b.put("ZCPZJE", Long.valueOf(strff.substring(42, 50), 16));
			 // 退票总金额
			 System.out.println("退票总金额: "+ Long.valueOf(strff.substring(50, 58), 16));
			 tmpff0b.put("TPZJE", Long.valueOf(strff.substring(50, 58), 16));
			 // 开票开始时间
			 System.out.println("开票开始时间: "+ strff.substring(58, 66));
			 tmpff0b.put("KPKSSJ", strff.substring(58, 66));
			 // 开票结束时间
			 System.out.println("开票结束时间: "+ strff.substring(66, 74));
			 tmpff0b.put("KPJSSJ", strff.substring(66, 74));
			 ff0b.add(tmpff0b);
		 }
		 cardinfo.put("FF0B", ff0b);
		 
		return 0;
	}
	
	/**
	 * 读取用户税控卡信息
	 * 
	 * @return
	 */
	private static HashMap<String, Object> readUserCard() {
		// The result maps file names to hex text: single strings for EF01, EF02, EF04 and EF06,
		// and lists of strings for EF03, EF05 and FF0B. On a CardException the map is returned
		// empty.
		HashMap<String, Object> hm = new HashMap<String, Object>();

		Card uCard = null;
		/* inserted card terminal */
		CardTerminal scm_terminal = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;
		// Status words are only printed and never checked, so a command that fails on the card
		// still has its response data, possibly empty, stored under its file name.
		try {
			// connect terminal

			scm_terminal = getCTerminal();
			// getCTerminal is called a second time here just to print the name; a null terminal
			// throws NullPointerException at this line.
			System.out.println(getCTerminal().getName());

			uCard = scm_terminal.connect("T=0");

			// Selects a logical channel for communication.
			CardChannel channel = uCard.getBasicChannel();
			
			/*选择DF文件*/
			byte[] command02 = Util.HexString2Bytes("00A40000022F02");
			capdu = new CommandAPDU(command02);
			rapdu = channel.transmit(capdu);
			System.out.println("result====="
					+ HexString.hexify(rapdu.getSW1())
					+ HexString.hexify(rapdu.getSW2()));
			// 密钥认证
			byte[] command03 = Util.HexString2Bytes("0020000004" + Util.setting("pin"));
			// The verify command's data is appended as hex from the "pin" setting. The second
			// verify below uses the "key" setting with a data length of 08.
			capdu = new CommandAPDU(command03);
			rapdu = channel.transmit(capdu);
			System.out.println("result====="
					+ HexString.hexify(rapdu.getSW1())
					+ HexString.hexify(rapdu.getSW2()));
			
			// 密钥认证
			byte[] command04 = Util.HexString2Bytes("0020000108" + Util.setting("key"));
			capdu = new CommandAPDU(command04);
			rapdu = channel.transmit(capdu);
			System.out.println("result====="
					+ HexString.hexify(rapdu.getSW1())
					+ HexString.hexify(rapdu.getSW2()));
			
			// 选择01文件
			byte[] command05 = Util.HexString2Bytes("00A4000002EF01");
			capdu = new CommandAPDU(command05);
			rapdu = channel.transmit(capdu);
			System.out.println("result====="
					+ HexString.hexify(rapdu.getSW1())
					+ HexString.hexify(rapdu.getSW2()));

			// 读取01文件
			byte[] command06 = Util.HexString2Bytes("00B2010425");
			capdu = new CommandAPDU(command06);
			rapdu = channel.transmit(capdu);
			System.out.println("result====="
					+ HexString.hexify(rapdu.getSW1())
					+ HexString.hexify(rapdu.getSW2()));
			System.out.println("result====="
					+ HexString.hexify(rapdu.getData()));
			// Each file must be selected before it is read, because a read command acts on the
			// current selection; moving a read above its select would read the wrong file.
			hm.put("EF01", Util.toHexString(rapdu.getData()));
			
			// 选择02文件
			byte[] command07 = Util.HexString2Bytes("00A4000002EF02");
			capdu = new CommandAPDU(command07);
			rapdu = channel.transmit(capdu);
			System.out.println("result====="
					+ HexString.hexify(rapdu.getSW1())
					+ HexString.hexify(rapdu.getSW2()));

			// 读取02文件
			byte[] command08 = Util.HexString2Bytes("00B000003D");
			capdu = new CommandAPDU(command08);
			rapdu = channel.transmit(capdu);
			System.out.println("result====="
					+ HexString.hexify(rapdu.getSW1())
					+ HexString.hexify(rapdu.getSW2()));
			System.out.println("result====="
					+ HexString.hexify(rapdu.getData()));
			hm.put("EF02", Util.toHexString(rapdu.getData()));
			
			
			
				// 读取03文件
				int j = 0;
				String i = "";
				int num = 0;
				ArrayList<String> al03 = new ArrayList<String>();
				// EF03 is selected again before every record read, and records 1 to 20 are read.
				// The record number is built as two hex digits: num 10 gives "a", padded to "0a",
				// giving "00B20a042F".
				for(int ii=0 ;ii<20; ii++){
					
					
					// 选择03文件
					byte[] command091 = Util.HexString2Bytes("00A4000002EF03");
					System.out.println(HexString.hexify(command091));
					capdu = new CommandAPDU(command091);
					rapdu = channel.transmit(capdu);
					System.out.println("result====="
							+ HexString.hexify(rapdu.getSW1())
							+ HexString.hexify(rapdu.getSW2()));
					
					num += 1 ;
					i = Integer.toHexString(num);
					if (i.length() < 2) {
						i= "0" + i ;
					}
					
					byte[] command09 = Util.HexString2Bytes("00B2"+i+"042F");
					System.out.println(HexString.hexify(command09));
					capdu = new CommandAPDU(command09);
					rapdu = channel.transmit(capdu);
					System.out.println("result====="
							+ HexString.hexify(rapdu.getSW1())
							+ HexString.hexify(rapdu.getSW2()));
					System.out.println("result====="
							+ HexString.hexify(rapdu.getData()));

				System.out.println("EF03+++++++++++++++++++++++++"+Util.toHexString(rapdu.getData()));	
				// All 20 records are stored, including all-zero ones, which read filters out
				// later.
				al03.add(Util.toHexString(rapdu.getData()));
			
				}	
				
				hm.put("EF03", al03);	
				
				// 选择04文件
				byte[] command101 = Util.HexString2Bytes("00A4000002EF04");
				System.out.println(HexString.hexify(command101));
				capdu = new CommandAPDU(command101);
				rapdu = channel.transmit(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.getSW1())
						+ HexString.hexify(rapdu.getSW2()));

				// 读取04文件
				byte[] command10 = Util.HexString2Bytes("00B20104DC");
				System.out.println(HexString.hexify(command10));
				capdu = new CommandAPDU(command10);
				rapdu = channel.transmit(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.getSW1())
						+ HexString.hexify(rapdu.getSW2()));
				System.out.println("result====="
						+ HexString.hexify(rapdu.getData()));
				hm.put("EF04", Util.toHexString(rapdu.getData()));
				
				
				
				// 选择05文件
				byte[] command11 = Util.HexString2Bytes("00A4000002EF05");
				System.out.println(HexString.hexify(command11));
				capdu = new CommandAPDU(command11);
				rapdu = channel.transmit(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.getSW1())
						+ HexString.hexify(rapdu.getSW2()));

				i = "";
				ArrayList al05 = new ArrayList();
				// 读取05文件
				for(int i05= 0;i05<10;i05++){
					// Record numbers run from 1 to 10. For example, i05 9 gives "a", then "0a".
					// The file is selected once before the loop.
					j = i05; 
					i = Integer.toHexString(j+ 1);
					System.out.println("index = " + i);
					if (i.length() < 2) {
						i= "0" + i;
					}
					byte[] command14 = Util.HexString2Bytes("00B2"+i+"0414");
					System.out.println(HexString.hexify(command14));
					capdu = new CommandAPDU(command14);
					rapdu = channel.transmit(capdu);
					System.out.println("result====="
							+ HexString.hexify(rapdu.getSW1())
							+ HexString.hexify(rapdu.getSW2()));
					System.out.println("result====="
							+ HexString.hexify(rapdu.getData()));
					al05.add(Util.toHexString(rapdu.getData()));
				}
				hm.put("EF05", al05);
				
				// 选择06文件
				byte[] command15 = Util.HexString2Bytes("00A4000002EF06");
				System.out.println(HexString.hexify(command15));
				capdu = new CommandAPDU(command15);
				rapdu = channel.transmit(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.getSW1())
						+ HexString.hexify(rapdu.getSW2()));
				
				// 读取06文件
				byte[] command16 = Util.HexString2Bytes("00B2010412");
				System.out.println(HexString.hexify(command16));
				capdu = new CommandAPDU(command16);
				rapdu = channel.transmit(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.getSW1())
						+ HexString.hexify(rapdu.getSW2()));
				
				System.out.println("result====="
						+ HexString.hexify(rapdu.getData()));
				// ef06 is kept as a local because its characters from 32 onward form the file
				// identifier in the FF0B select command below.
				String ef06 = Util.toHexString(rapdu.getData());
				hm.put("EF06", ef06);
				
				// 选择FF0B文件
				byte[] command17 = Util.HexString2Bytes("00A4000002"+ef06.substring(32));
				System.out.println(HexString.hexify(command17));
				capdu = new CommandAPDU(command17);
				rapdu = channel.transmit(capdu);
				System.out.println("result====="
						+ HexString.hexify(rapdu.getSW1())
						+ HexString.hexify(rapdu.getSW2()));
				
				j = 1;
				
				// 读取FF0B文件
			    ArrayList ff0b = new ArrayList();
				// Records 1 to 200 are read without reselecting. j reaches at most 200, which is
				// "c8", so the two-digit record number never needs more digits.
				for(int ff0bi= 0;ff0bi<200;ff0bi++){
					i = Integer.toHexString(j);
					if (i.length() < 2) {
						i= "0" + i;
					}
					j++;
					byte[] command18 = Util.HexString2Bytes("00B2"+i+"0425");
					System.out.println(HexString.hexify(command18));
					capdu = new CommandAPDU(command18);
					rapdu = channel.transmit(capdu);
					System.out.println("result====="
							+ HexString.hexify(rapdu.getSW1())
							+ HexString.hexify(rapdu.getSW2()));
					String tmp1 = Util.toHexString(rapdu.getData());
					System.out.println("FF0B "+i+": "+tmp1);
					// All-zero FF0B records are skipped, so the list holds only records that carry
					// data, in the order they were read.
					if("00000000000000000000000000000000000000000000000000000000000000000000000000".equals(tmp1)){
						continue;
					}
					System.out.println("result====="
							+ HexString.hexify(rapdu.getData()));
					ff0b.add(tmp1);
				}
				System.out.println(ff0b);
				hm.put("FF0B", ff0b);
				
			
		} catch (CardException e) {
			// Clearing the map means read sees an empty result rather than a partial one, even if
			// some files had already been stored.
			e.printStackTrace();
			hm.clear();
		} finally {
			try {
				// false means the card is not reset on disconnect; null when no card connected.
				if (uCard != null) {
					uCard.disconnect(false);
				}
			} catch (CardException e) {
				e.printStackTrace();
			}

		}
		
		return hm;
	}

	/**
	 * 获得设备端终端设备
	 * 
	 * @return CardTerminal
	 */
	private static CardTerminal getCTerminal() {
		// Returns the first terminal whose name contains "SCR33". If none matches, the last
		// terminal listed is returned, and an empty list returns null.
		TerminalFactory factory;
		CardTerminal ct = null;
		try {
			factory = TerminalFactory.getDefault();
			List<CardTerminal> terminal = factory.terminals().list();
			Iterator<CardTerminal> it = terminal.iterator();
			while (it.hasNext()) {
				ct = (CardTerminal) it.next();
				if (ct.getName().indexOf("SCR33") >= 0)
					break;
			}
		} catch (CardException e) {
			e.printStackTrace();
			// A CardException while listing terminals yields null, which the caller does not test
			// before using the result.
			ct = null;
		}
		return ct;
	}
	
	/**
	  * deduceKey(根据卡号解出卡的密钥)
	  * @param user_code
	  * @param fiscal_card_no
	  * @param keytype
	  * @return
	  */
	 private static HashMap deduceKey(String user_code, String fiscal_card_no, int keytype){
		 // keytype 10 fills only "user_card_key" and keytype 20 only "fiscal_card_key". Any other
		 // value returns an empty map, so the caller's cast of a null value then fails.
		 DeduceKey dk = DeduceKey.getInstance();
		 HashMap hm = new HashMap();
		 if (keytype == 10) {
			 hm.put("user_card_key",dk.doDeduce(user_code, fiscal_card_no, 10));
		 }
		 if (keytype == 20) {
			 hm.put("fiscal_card_key",dk.doDeduce(user_code, fiscal_card_no, 20));
		 }
		 return hm;
	 }
	 
	 /**
	  * doDecrypt(解密数据)
	  * @param key
	  * @param data
	  * @return
	  */
	 private static HashMap doDecrypt(String key,String data){
		 DataDecrypt de = DataDecrypt.getInstance();
		 HashMap ht = new HashMap();
		 // The key and data arrive as hex text and are decoded to bytes here. The result is
		 // whatever byte array DataDecrypt returns, which read renders back to hex before slicing
		 // it.
		 ht.put("decrypt_data",de.doDataDecrypt(Util.HexString2Bytes(key), Util.HexString2Bytes(data)));
		return ht;
		 
	 }
}
