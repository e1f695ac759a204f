/*
 * An applet that reads a fiscal smart card through the OpenCard pass-through card service and
 * posts what it read to a server. init stores the serverUrl parameter, and read() later uses it as
 * the base of the servlet address. read() calls readFiscalCard, which verifies the card with
 * configured values, reads files EF01, EF02, EF04 and EF05, and cuts each one into named fields in
 * a HashMap. read() then sends that map as one serialized Java object. Two static helpers wrap the
 * DeduceKey and DataDecrypt singletons and return their results in single-entry maps.
 */
package com.fentara.web.applet;

import com.fentara.decrypt.DataDecrypt;
import com.fentara.subkeydeduce.DeduceKey;
import com.fentara.util.Util;

import java.applet.Applet;
import java.awt.HeadlessException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

import opencard.core.OpenCardException;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.util.PassThruCardService;

/**
 * Applet lifecycle methods stay empty apart from init; the work is done in read(), which must be
 * called after init so that serverUrl has been set.
 */
public class TYFcReadlet extends Applet {
	
	/**
	 * Base address of the server, without a trailing path; read() appends the servlet name to it.
	 */
	private String serverUrl = "";
	public TYFcReadlet() throws HeadlessException {

	}

	public void destroy() {
	}

	public String getAppletInfo() {
		return "This is my default applet created by Eclipse";
	}

	public void init() {
		// If the page gives no serverUrl parameter this field becomes null, and read() would then
		// post to an address starting with "null".
		serverUrl = getParameter("serverUrl");
		SetEnvironment se = new SetEnvironment();
		// A failed environment setup only shows a dialog; init still returns normally, so read()
		// can still be called afterwards.
		if (!se.SetEnv()) {
			JOptionPane.showMessageDialog(null, "系统运行环境错误", "设置系统运行环境", JOptionPane.INFORMATION_MESSAGE, null);
		}		
	}

	public void start() {


	}

	public void stop() {

	}

	/**
	 * Returns 1 when the card was read and uploaded, 0 when no card was read or the upload failed.
	 */
	public int read(){
		// null when no card is presented or the card read failed: nothing is posted.
		HashMap cardinfo = readFiscalCard(); 
		if (cardinfo == null) {
			return 0;
		}
		ObjectOutputStream oos = null;
		InputStream instr = null;
		URL urlServlet = null;
		URLConnection con = null;
		try {
			// The base address and the servlet path are joined as plain text, so serverUrl must
			// not end with a slash or the path will contain a double slash.
			String url = serverUrl+"/ReadFiscalCardServlet";
			System.out.println(url);
			urlServlet = new URL(url);
			con = urlServlet.openConnection();
			con.setUseCaches(true);
			// Output must be turned on before getOutputStream, or the connection cannot carry the
			// serialized map.
			con.setDoOutput(true);
			con.setDoInput(true);
			// The body is a single Java-serialized HashMap, so the servlet needs compatible
			// classes to deserialize it.
			con.setRequestProperty("Content-Type", "application/x-java-serialized-object");// 向服务器传送序列化对象
			oos = new ObjectOutputStream(con.getOutputStream());
			oos.writeObject(cardinfo);
			oos.flush();
			// The object stream is closed before the response is requested, which completes the
			// request body.
			oos.close();

			// Opening the input stream is what sends the request and waits for the reply; any HTTP
			// error surfaces here as an IOException and gives 0.
			instr = con.getInputStream();
			byte[] buffer = new byte[4096];
			// The reply is read to the end and thrown away; only the absence of an exception
			// counts as success.
			while (instr.read(buffer) != -1) {
				// 读取并丢弃服务器响应
			}

			instr.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		// A result of 1 means the upload raised no exception; the content of the server's reply is
		// never checked.
		return 1;
	}
	
	/**
	 * Each READ below acts on the file chosen by the SELECT just before it, so the select/read
	 * pairs must stay in this order. Every field is cut from a fixed hex offset. A read of EF01,
	 * EF02 or EF05 that does not answer 9000 (wrong card or PIN) returns null, as does an
	 * OpenCardException.
	 */
	private HashMap readFiscalCard() {
		HashMap cardinfo = new HashMap();
		SmartCard sc = null;	
		PassThruCardService ptcs = null;
		CardRequest cr = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;	
		try {

			// cr was set to null just above, so this block runs on every call; it starts the
			// OpenCard framework, which the finally block shuts down again.
			if (cr == null) {
				SmartCard.start(); 
				cr = new CardRequest(CardRequest.ANYCARD, null,
						PassThruCardService.class);
				cr.setTimeout(5);
			}
			// Blocks until a card is inserted or the request times out; null is handled just
			// below.
			sc = SmartCard.waitForCard(cr);  //等待用户插入
			System.out.println("SmartCard is Start!");
			if (sc == null) {
				System.out.println("卡未插入读卡器");
				return null;
			}
			// One command buffer with a capacity of 255 bytes is reused for every APDU, and each
			// command first clears it with setLength(0) so that bytes from the previous command do
			// not remain.
			capdu = new CommandAPDU(255);  
			ptcs = (PassThruCardService)sc.getCardService(PassThruCardService.class, true);  
			
//		 	selectFile
			byte[] command02 = Util.HexString2Bytes("00A40000022F02"); 
            capdu.setLength(0);
            capdu.append(command02);
			System.out.println(HexString.hexify(command02));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			
			
			// VERIFY with a length byte of 04, so the "pin" setting must supply exactly 4 bytes,
			// which is 8 hex digits. The status is only logged; a failed verify shows up later as
			// a non-9000 read of EF01.
			byte[] command03 = Util.HexString2Bytes("0020000004" + Util.setting("pin")); 
            capdu.setLength(0);
            capdu.append(command03);
			System.out.println(HexString.hexify(command03));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			
			
			// A second VERIFY with reference 01 and a length of 08, so the "key" setting must be
			// 16 hex digits; again only the status is logged.
			byte[] command04 = Util.HexString2Bytes("0020000108" + Util.setting("key")); 
            capdu.setLength(0);
            capdu.append(command04);
			System.out.println(HexString.hexify(command04));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			
			
//		 	*****读取EF01文件*****
	 		byte[] command05 = Util.HexString2Bytes("00A4000002EF01");
            capdu.setLength(0);
            capdu.append(command05);
			System.out.println(HexString.hexify(command05));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			
			// Reads 0x17 = 23 bytes, which is 46 hex digits, the exact end of the last EF01 field
			// taken below.
			byte[] command06 = Util.HexString2Bytes("00B0000017");
            capdu.setLength(0);
            capdu.append(command06);
			System.out.println(HexString.hexify(command06));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			// sw1() yields a byte, so 0x90 is cast to byte to compare signed -112 with -112;
			// without the cast the int 144 would never match.
			if (rapdu.sw1() != (byte) 0x90 || rapdu.sw2() != 0x00) {
				return null;
			}
			
			HashMap ef01 = new HashMap();
    		// Offsets below count hex digits, two per byte: for example substring(8, 16) is bytes
    		// 4 to 7.
    		String ef01Hex =Util.toHexString(rapdu.data());
    		System.out.println("result====="+ef01Hex);
			System.out.println("开票截止日期: "+ef01Hex.substring(0, 8));
			ef01.put("KPJZRQ", ef01Hex.substring(0, 8));
			System.out.println("单张发票开票金额限额: "+Long.valueOf(ef01Hex.substring(8, 16), 16));
			// Eight hex digits are parsed as an unsigned value into a Long, for example "000186A0"
			// becomes 100000; the amounts in EF01 are stored as Long objects, not strings.
			ef01.put("DZLJJE", Long.valueOf(ef01Hex.substring(8, 16), 16));
			System.out.println("发票累计金额限额: "+Long.valueOf(ef01Hex.substring(16, 24), 16));
			ef01.put("YKPLJJE", Long.parseLong(ef01Hex.substring(16, 24), 16));
			System.out.println("退票累计金额限额: "+Long.valueOf(ef01Hex.substring(24, 32), 16));
			ef01.put("YTPLJJE", Long.valueOf(ef01Hex.substring(24, 32), 16));
			System.out.println("税种税目索引号: "+ef01Hex.substring(32, 44));
			// Index and flag fields stay as hex text, not numbers.
			ef01.put("SZSMINDE", ef01Hex.substring(32, 44));
			System.out.println("明细申报标志与税控码密钥标识符: "+ef01Hex.substring(44, 46));
			ef01.put("MXSBBZ", ef01Hex.substring(44, 46));
						
			cardinfo.put("EF01", ef01);
			
//		 	*****读取EF02文件*****
			byte[] command07 = Util.HexString2Bytes("00A4000002EF02");
            capdu.setLength(0);
            capdu.append(command07);
			System.out.println(HexString.hexify(command07));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			
			// Reads 0x67 = 103 bytes, which is 206 hex digits, matching the end of the last EF02
			// field.
			byte[] command08 = Util.HexString2Bytes("00B0000067");
            capdu.setLength(0);
            capdu.append(command08);
			System.out.println(HexString.hexify(command08));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			if (rapdu.sw1() != (byte) 0x90 || rapdu.sw2() != 0x00) {
				return null;
			}
			
    		String ef02Hex = Util.toHexString(rapdu.data());
    		HashMap ef02 = new HashMap();
    		System.out.println("result====="+ef02Hex);
			System.out.println( "卡类型标志: "+ef02Hex.substring(0, 2));
			ef02.put("JQLX", ef02Hex.substring(0, 2));
			System.out.println("注册标志: "+ef02Hex.substring(2, 4));
			ef02.put("ZCBZ", ef02Hex.substring(2, 4));
			System.out.println("税控卡编号: "+ef02Hex.substring(4, 20));
			ef02.put("SKKH", ef02Hex.substring(4, 20));
			System.out.println("税控收款机机器编号: "+ef02Hex.substring(20, 36)); 
			ef02.put("JQBH", ef02Hex.substring(20, 36));
			System.out.println("纳税人编码: "+ef02Hex.substring(36, 52));
			ef02.put("NSRWJDM", ef02Hex.substring(36, 52));
			System.out.println("纳税人识别号: "+ef02Hex.substring(52, 92));
			ef02.put("NSRSBH", ef02Hex.substring(52, 92));
			System.out.println("应用启用日期: "+ef02Hex.substring(92, 100));
			ef02.put("QYRQ", ef02Hex.substring(92, 100));
			System.out.println("应用有效日期: "+ef02Hex.substring(100, 108));
			ef02.put("YXRQ", ef02Hex.substring(100, 108));
			System.out.println("应用类型标识: "+ef02Hex.substring(108, 110));
			ef02.put("LXBS", ef02Hex.substring(108, 110));
			System.out.println("应用版本: "+ef02Hex.substring(110, 112));
			ef02.put("YYBB", ef02Hex.substring(110, 112));
			System.out.println("发卡方自定义FCI数据: "+ef02Hex.substring(112, 114));
			ef02.put("FCI", ef02Hex.substring(112, 114));
			// Hex digits 114 to 194 are 40 raw bytes, turned into text with the platform's default
			// charset, so the result depends on the JVM's locale settings.
			System.out.println("纳税人单位名称: "+new String(Util.HexString2Bytes(ef02Hex.substring(114, 194))));
			ef02.put("NSRMC", new String(Util.HexString2Bytes(ef02Hex.substring(114, 194))));
			System.out.println("主管分局代码: "+ef02Hex.substring(194, 202));
			ef02.put("SWJGBM", ef02Hex.substring(194, 202));
			System.out.println("申报方式: "+ef02Hex.substring(202, 204));
			ef02.put("SBFS", ef02Hex.substring(202, 204));
			System.out.println("税控收款机使用口令标志: "+ef02Hex.substring(204, 206));
			ef02.put("KLBZ", ef02Hex.substring(204, 206));	
			
			cardinfo.put("EF02", ef02);
			
//		 	*****读取EF04文件*****
	 		byte[] command11 = Util.HexString2Bytes("00A4000002EF04");
            capdu.setLength(0);
            capdu.append(command11);
			System.out.println(HexString.hexify(command11));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			
			ArrayList records = new ArrayList();
			// Record numbers 1 to 60 are requested; the index is padded to two hex digits, so i=9
			// gives "0a" and i=59 gives "3c".
			for(int i=0;i<60;i++) {
				String index = Integer.toHexString(i+1);
				if(index.length()<2) {
					index = "0"+index;
				}
				// READ RECORD with P2 04 addresses the record by the number in P1 and asks for
				// 0x53 = 83 bytes, which is 166 hex digits, the end of the mac field.
				byte[] command12 = Util.HexString2Bytes("00B2"+index+"0453");
	            capdu.setLength(0);
	            capdu.append(command12);
				System.out.println(HexString.hexify(command12));
				rapdu = ptcs.sendCommandAPDU(capdu); 
				System.out.println("result====="
	    				+ HexString.hexify(rapdu.sw1())
	    				+ HexString.hexify(rapdu.sw2()));	
				System.out.println("result====="+HexString.hexify(rapdu.data()));
				// Responses whose data prints as the text "null" are skipped, so the records list
				// keeps only the records actually returned and can hold fewer than 60 entries. The
				// status word is not checked inside this loop.
				if(!HexString.hexify(rapdu.data()).equals("null")) {
					String recordHex = Util.toHexString(rapdu.data());
					HashMap hm = new HashMap();
					hm.put("startdate", recordHex.substring(0, 8));//起始日期
					hm.put("enddate", recordHex.substring(8,16));//截止日期
					// Eight hex digits can pass 7FFFFFFF (an FF-padded record), so this is a long.
					hm.put("normalcnt", Long.toString(Long.parseLong(recordHex.substring(16, 24), 16), 10));//正常票报税累计张数
					// Four hex digits reach at most 65535, so int is enough here; unlike EF01,
					// EF04 counts and sums are stored as decimal strings.
					hm.put("backcnt", Integer.toString(Integer.parseInt(recordHex.substring(24, 28), 16), 10));//红字票报税累计张数
					hm.put("deposecnt", Integer.toString(Integer.parseInt(recordHex.substring(28, 32), 16), 10));//废旧票报税累计张数
					// Each sequence number is a single byte (two hex digits), from 0 to 255.
					hm.put("index1", Integer.toString(Integer.parseInt(recordHex.substring(32, 34), 16), 10));//正常专用发票申报顺序号
					hm.put("index2", Integer.toString(Integer.parseInt(recordHex.substring(34, 36), 16), 10));//正常普通发票申报顺序号
					hm.put("index3", Integer.toString(Integer.parseInt(recordHex.substring(36, 38), 16), 10));//正常机动车发票申报顺序号
					hm.put("index4", Integer.toString(Integer.parseInt(recordHex.substring(38, 40), 16), 10));//红字专用发票申报顺序号
					hm.put("index5", Integer.toString(Integer.parseInt(recordHex.substring(40, 42), 16), 10));//红字普通发票申报顺序号
					hm.put("index6", Integer.toString(Integer.parseInt(recordHex.substring(42, 44), 16), 10));//红字机动车发票申报顺序号
					hm.put("normalsum1", Long.toString(Long.parseLong(recordHex.substring(44, 52), 16), 10));//正常专用发票金额累计
					hm.put("normalsum2", Long.toString(Long.parseLong(recordHex.substring(52, 60), 16), 10));//正常普通发票金额累计
					hm.put("normalsum3", Long.toString(Long.parseLong(recordHex.substring(60, 68), 16), 10));//正常机动车发票金额累计
					hm.put("normalsum4", Long.toString(Long.parseLong(recordHex.substring(68, 76), 16), 10));//正常专用发票税额累计
					hm.put("normalsum5", Long.toString(Long.parseLong(recordHex.substring(76, 84), 16), 10));//正常普通发票税额累计
					hm.put("normalsum6", Long.toString(Long.parseLong(recordHex.substring(84, 92), 16), 10));//正常机动车发票税额累计
					hm.put("backsum1", Long.toString(Long.parseLong(recordHex.substring(92, 100), 16), 10));//红字专用发票金额累计
					hm.put("backsum2", Long.toString(Long.parseLong(recordHex.substring(100, 108), 16), 10));//红字普通发票金额累计
					hm.put("backsum3", Long.toString(Long.parseLong(recordHex.substring(108, 116), 16), 10));//红字机动车发票金额累计
					hm.put("backsum4", Long.toString(Long.parseLong(recordHex.substring(116, 124), 16), 10));//红字专用发票税额累计
					hm.put("backsum5", Long.toString(Long.parseLong(recordHex.substring(124, 132), 16), 10));//红字普通发票税额累计
					hm.put("backsum6", Long.toString(Long.parseLong(recordHex.substring(132, 140), 16), 10));//红字机动车发票税额累计
					hm.put("normalsum", Long.toString(Long.parseLong(recordHex.substring(140, 148), 16), 10));//正常票计总税额累计
					hm.put("backsum", Long.toString(Long.parseLong(recordHex.substring(148, 156), 16), 10));//红字票计总税额累计
					// State and mac are kept as raw hex text.
					hm.put("state", recordHex.substring(156, 158));//状态
					hm.put("mac", recordHex.substring(158, 166));//mac
					records.add(hm);
				}
			}
			cardinfo.put("EF04", records);
			
//		 	*****读取EF05文件*****
	 		byte[] command13 = Util.HexString2Bytes("00A4000002EF05");
            capdu.setLength(0);
            capdu.append(command13);
			System.out.println(HexString.hexify(command13));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			
			// Reads 0x13 = 19 bytes, which is 38 hex digits, the end of the last EF05 field.
			byte[] command14 = Util.HexString2Bytes("00B0000013");
            capdu.setLength(0);
            capdu.append(command14);
			System.out.println(HexString.hexify(command14));
			rapdu = ptcs.sendCommandAPDU(capdu); 
			System.out.println("result====="
    				+ HexString.hexify(rapdu.sw1())
    				+ HexString.hexify(rapdu.sw2()));	
			System.out.println("result====="+HexString.hexify(rapdu.data()));
			if (rapdu.sw1() != (byte) 0x90 || rapdu.sw2() != 0x00) {
				return null;
			}
			System.out.println(Util.toHexString(rapdu.data()));
    		String ef05Hex = Util.toHexString(rapdu.data());
    		HashMap ef05 = new HashMap();
    		// All EF05 fields are stored as hex text, for example digits 2 to 22 form a 10-byte
    		// field.
    		ef05.put("FPBZ", ef05Hex.substring(0, 2));
    		ef05.put("FPDM", ef05Hex.substring(2, 22));
    		ef05.put("QSH", ef05Hex.substring(22, 30));
    		ef05.put("JZH", ef05Hex.substring(30, 38));
    				
			cardinfo.put("EF05", ef05);
			
		} catch (OpenCardException ex) {
			ex.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			// system shutdown
			try {
				// Runs on every exit, including the early null returns, so each call to read()
				// starts and stops the framework as a pair.
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}
		}
		// The map holds up to four entries: EF01, EF02 and EF05 as maps and EF04 as a list of
		// record maps.
		return cardinfo;
	}
	
	/**
	 * Only keytype 10 or 20 fills the map, under user_card_key or fiscal_card_key; any other value
	 * returns an empty map.
	 */
	private static HashMap deduceKey(String user_code, String fiscal_card_no,int keytype){
		DeduceKey dk = DeduceKey.getInstance();
		HashMap hm = new HashMap();
		if(keytype==10)
			hm.put("user_card_key", dk.doDeduce(user_code,fiscal_card_no,10));
		if(keytype==20)
			hm.put("fiscal_card_key", dk.doDeduce(user_code,fiscal_card_no,20));
		return hm;
	}
	
	/**
	 * Key and data arrive as hex strings and are converted to bytes before decryption; the result
	 * is stored under decrypt_data.
	 */
	private static HashMap doDecrypt(String key, String data) {
		DataDecrypt de = DataDecrypt.getInstance();
		HashMap ht = new HashMap();
		ht.put("decrypt_data", de.doDataDecrypt(Util.HexString2Bytes(key), Util.HexString2Bytes(data)));
		
		return ht;
	}

	
}
