/*
 * Writes invoice batch records from the hosting web page onto a smart card in a reader, through
 * the OpenCard pass-through card service, and can read such records back. The page calls write
 * with a row suffix, and push then pulls identifiers and up to ten batch strings out of page
 * fields by JavaScript, derives keys and waits for a card. Over one channel it sends select and
 * verify commands, and then, for each batch, a select, a 0084 command and a write command carrying
 * a MAC over the data that command returned. The push and read methods end their card sessions
 * with SmartCard.shutdown in a finally block.
 */
package com.fentara.web.applet;

import com.fentara.encrypt.DataEncrypt;
import com.fentara.mac.GetMac;
import com.fentara.subkeydeduce.DeduceKey;
import com.fentara.util.Util;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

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
 * Public methods of an applet can be called from page JavaScript; write is the public method here
 * that does card work, and serverUrl from init feeds every CallInvoiceData lookup.
 */
public class InvoiceWritelet extends Applet {

	/**
	 * Holds the applet parameter serverUrl; it stays null until init runs, and each private server
	 * helper passes it to CallInvoiceData.getInstance.
	 */
	private String serverUrl = null;

	public void destroy() {

	}

	public String getAppletInfo() {
		return "This is my default applet created by Eclipse";
	}

	/**
	 * Reads serverUrl before anything else so later server calls have it. A false result from
	 * SetEnvironment.SetEnv only shows an informational dialog saying the runtime environment is
	 * wrong, and init carries on.
	 */
	public void init() {
		serverUrl = getParameter("serverUrl");

		SetEnvironment se = new SetEnvironment();
		if (!se.SetEnv()) {
			JOptionPane.showMessageDialog(null, "系统运行环境错误", "设置系统运行环境", JOptionPane.INFORMATION_MESSAGE, null);
		}
	}

	public void start() {

	}

	public void stop() {

	}

	/**
	 * Returns 1 when the response returned by push has status 90 00 (ISO 7816 success). It returns
	 * 0 when push gives null (no card, or an OpenCard or class-loading error) or any other status,
	 * and -1 on ReaderPCSCException. push returns the response to the last command it sent, so the
	 * result reflects the final write, or the last verify command if no batch field was filled.
	 */
	public int write(String YHKH) {
		try {
			ResponseAPDU res = null;
			res = push(YHKH);
			if (res == null) {
				return 0;
			}
			System.out.println("return res.sw1() = " + res.sw1());
			System.out.println("return res.sw2() = " + res.sw2());
			if (res != null && res.sw1() == (byte) 0x90 && res.sw2() == 0x00) {
				return 1;
			}
		} catch (ReaderPCSCException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * 获取发票信息，从EJB
	 */
	private ArrayList getInvoiceInfoFromEJB(ArrayList al) {
		// Delegates to the CallInvoiceData object obtained for serverUrl; this overload passes the
		// list through, and the next one queries by taxpayer number.
		CallInvoiceData cid = CallInvoiceData.getInstance(this.serverUrl);
		return cid.queryInvoiceData(al);
	}

	private ArrayList getInvoiceInfoFromEJB(String taxpayerno) {
		CallInvoiceData cid = CallInvoiceData.getInstance(this.serverUrl);
		return cid.queryInvoiceData(taxpayerno);
	}

	private void updateState(Hashtable ht){
		CallInvoiceData cid = CallInvoiceData.getInstance(this.serverUrl);
		// Passes the table with keys startno and endno, as built per batch in push(ArrayList), to
		// CallInvoiceData.updateState.
		cid.updateState(ht);
	}

	private HashMap getInfo() {
		return null;
	}

	/**
	 * 将页面上的发票信息写入卡中
	 */
	private ResponseAPDU push(String YHKH) throws ReaderPCSCException {
		// These locals shadow the static fields of the same names declared further down, so each
		// push call builds its own request, channel and command buffer.
		SmartCard sc = null;
		PassThruCardService ptcs = null;
		CardRequest cr = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;
		System.out.println("YHKH = "+YHKH);
		// YHKH is spliced into a JavaScript string literal, so it is escaped first; for example,
		// the suffix ab"c becomes ab\"c and cannot close the quoted id early.
		String yhkh = escapeJsString(YHKH);
		try {
			HashMap servletHm;
			// Each field id is a fixed prefix plus the escaped suffix; for example, suffix 7 reads
			// WJBM_7, FISCAL_CARD_NO_7 and MACHINE_NO_7.
			String taxpayerno = CallJavaScript.callJs(this, "document.getElementById(\"WJBM_" + yhkh + "\").value;");
			String fcardno = CallJavaScript.callJs(this, "document.getElementById(\"FISCAL_CARD_NO_" + yhkh + "\").value;");
			String machineno = CallJavaScript.callJs(this, "document.getElementById(\"MACHINE_NO_" + yhkh + "\").value;");
			// deduceKey stores type 10 results under user_card_key and type 20 results under
			// fiscal_card_key, so each lookup below must name the key that matches the type
			// passed. The first derivation gives damk, which keys every write MAC.
			servletHm = deduceKey(taxpayerno, fcardno, 10);
			// The derived bytes become a String that doMac later parses with Util.HexString2Bytes,
			// so the derivation result is used as hex text.
			String damk = new String((byte[])servletHm.get("user_card_key"));//取出用户卡管理密钥
			System.out.println("damk : ******");
			servletHm = deduceKey(taxpayerno, fcardno, 20);
			String level2key = new String((byte[])servletHm.get("fiscal_card_key"));
			System.out.println("level2key : ******");
			servletHm = deduceKey(machineno, fcardno, 10);//获取税控IC卡密钥
			String fiscalkey = new String((byte[])servletHm.get("user_card_key"));
			System.out.println("fiscalkey : ******");
			// cr is a local set to null just above, so every call that gets here starts the
			// framework and builds a request for any card that supports PassThruCardService.
			if (cr == null) {
				SmartCard.start();
				cr = new CardRequest(CardRequest.ANYCARD, null,	PassThruCardService.class);
				cr.setTimeout(5);
				System.out.println("SmartCard is Start!");
			}
			// A null from waitForCard, as when no card arrives within the request timeout, ends
			// push with null, and write then reports 0.
			sc = SmartCard.waitForCard(cr);
			if (sc == null) {
				System.out.println("卡未插入读卡器");
				return null;
			}
			// Up to ten batches are read from fields fpxi_<suffix>_0 to _9. Null or empty fields
			// are skipped, so list order follows field numbers and gaps close up. Each non-empty
			// value needs at least four comma-separated parts (code, start, end, volume), such as
			// 353412022940,100,199,100. Fewer parts throw ArrayIndexOutOfBoundsException, which
			// push does not catch.
			ArrayList al = new ArrayList();
			String a1 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_0\").value;");
			System.out.println("a1 = " + a1);
			if(a1 != null && !"".equals(a1)){
				HashMap hm = new HashMap();
				String invoice1[] = a1.split(",");
				hm.put("INVOICE_CODE", invoice1[0]);
				hm.put("INVOICE_START_NO", invoice1[1]);
				hm.put("INVOICE_END_NO", invoice1[2]);
				hm.put("INVOICE_VOLUME", invoice1[3]);
				al.add(hm);
			}
			String a2 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_1\").value;");
			System.out.println("a2 = " + a2);
			if(a2 != null && !"".equals(a2)){
				HashMap hm1 = new HashMap();
				String invoice2[] = a2.split(",");
				hm1.put("INVOICE_CODE", invoice2[0]);
				hm1.put("INVOICE_START_NO", invoice2[1]);
				hm1.put("INVOICE_END_NO", invoice2[2]);
				hm1.put("INVOICE_VOLUME", invoice2[3]);
				al.add(hm1);
			}
			String a3 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_2\").value;");
			System.out.println("a3 = " + a3);
			if(a3 != null && !"".equals(a3)){
				HashMap hm = new HashMap();
				String invoice3[] = a3.split(",");
				hm.put("INVOICE_CODE", invoice3[0]);
				hm.put("INVOICE_START_NO", invoice3[1]);
				hm.put("INVOICE_END_NO", invoice3[2]);
				hm.put("INVOICE_VOLUME", invoice3[3]);
				al.add(hm);
			}
			String a4 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_3\").value;");
			System.out.println("a4 = " + a4);
			if(a4 != null && !"".equals(a4)){
				HashMap hm = new HashMap();
				String invoice4[] = a4.split(",");
				hm.put("INVOICE_CODE", invoice4[0]);
				hm.put("INVOICE_START_NO", invoice4[1]);
				hm.put("INVOICE_END_NO", invoice4[2]);
				hm.put("INVOICE_VOLUME", invoice4[3]);
				al.add(hm);
			}
			String a5 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_4\").value;");
			System.out.println("a5 = " + a5);
			if(a5 != null && !"".equals(a5)){
				HashMap hm = new HashMap();
				String invoice5[] = a5.split(",");
				hm.put("INVOICE_CODE", invoice5[0]);
				hm.put("INVOICE_START_NO", invoice5[1]);
				hm.put("INVOICE_END_NO", invoice5[2]);
				hm.put("INVOICE_VOLUME", invoice5[3]);
				al.add(hm);
			}
			String a6 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_5\").value;");
			System.out.println("a6 = " + a6);
			if(a6 != null && !"".equals(a6)){
				HashMap hm = new HashMap();
				String invoice6[] = a6.split(",");
				hm.put("INVOICE_CODE", invoice6[0]);
				hm.put("INVOICE_START_NO", invoice6[1]);
				hm.put("INVOICE_END_NO", invoice6[2]);
				hm.put("INVOICE_VOLUME", invoice6[3]);
				al.add(hm);
			}
			String a7 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_6\").value;");
			System.out.println("a7 = " + a7);
			if(a7 != null && !"".equals(a7)){
				HashMap hm = new HashMap();
				String invoice7[] = a7.split(",");
				hm.put("INVOICE_CODE", invoice7[0]);
				hm.put("INVOICE_START_NO", invoice7[1]);
				hm.put("INVOICE_END_NO", invoice7[2]);
				hm.put("INVOICE_VOLUME", invoice7[3]);
				al.add(hm);
			}
			String a8 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_7\").value;");
			System.out.println("a8 = " + a8);
			if(a8 != null && !"".equals(a8)){
				HashMap hm = new HashMap();
				String invoice8[] = a8.split(",");
				hm.put("INVOICE_CODE", invoice8[0]);
				hm.put("INVOICE_START_NO", invoice8[1]);
				hm.put("INVOICE_END_NO", invoice8[2]);
				hm.put("INVOICE_VOLUME", invoice8[3]);
				al.add(hm);
			}
			String a9 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_8\").value;");
			System.out.println("a9 = " + a9);
			if(a9 != null && !"".equals(a9)){
				HashMap hm = new HashMap();
				String invoice9[] = a9.split(",");
				hm.put("INVOICE_CODE", invoice9[0]);
				hm.put("INVOICE_START_NO", invoice9[1]);
				hm.put("INVOICE_END_NO", invoice9[2]);
				hm.put("INVOICE_VOLUME", invoice9[3]);
				al.add(hm);
			}
			String a10 = CallJavaScript.callJs(this, "document.getElementById(\"fpxi_"+ yhkh +"_9\").value;");
			System.out.println("a10 = " + a10);
			if(a10 != null && !"".equals(a10)){
				HashMap hm = new HashMap();
				String invoice10[] = a10.split(",");
				hm.put("INVOICE_CODE", invoice10[0]);
				hm.put("INVOICE_START_NO", invoice10[1]);
				hm.put("INVOICE_END_NO", invoice10[2]);
				hm.put("INVOICE_VOLUME", invoice10[3]);
				al.add(hm);
			}
			System.out.println("al = " + al);
			// One CommandAPDU buffer of capacity 0xFF is reused for every command; setLength(0)
			// before each append clears the previous command so bytes never pile up.
			capdu = new CommandAPDU(0xFF);
			ptcs = (PassThruCardService) sc.getCardService(PassThruCardService.class, true);
			// Unlock sequence: two selects, then two verify commands whose data are the hex
			// settings named pin and key from Util.setting. Each response status is printed but
			// not tested, so all four commands are sent whatever the card answers.
			String p1 = "00A4000002EF03";//选择主目录
			byte command01[] = Util.HexString2Bytes(p1);
			capdu.setLength(0);
			capdu.append(command01);
			System.out.println(HexString.hexify(command01));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));

			String p2 = "00A40000022F02";//选择基本信息目录
			byte command02[] = Util.HexString2Bytes(p2);
			capdu.setLength(0);
			capdu.append(command02);
			System.out.println(HexString.hexify(command02));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));


			String p3 = "0020000004" + Util.setting("pin");//验证ISO密钥
			byte command03[] = Util.HexString2Bytes(p3);
			capdu.setLength(0);
			capdu.append(command03);
			System.out.println(HexString.hexify(command03));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));
			String p4 = "0020000108" + Util.setting("key");//验证二级密码
			byte command04[] = Util.HexString2Bytes(p4);
			capdu.setLength(0);
			capdu.append(command04);
			System.out.println(HexString.hexify(command04));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));
			//以上卡已经解锁
			//循环发票信息
			int len = al.size();
			System.out.println("length = " + len);
			// An Integer array is passed to String.format so that, as the varargs Object array,
			// its one element becomes argument 1 for %1$. The same slot is reused for start, end
			// and volume.
			Integer aa[] = new Integer[1];
			// i counts batches handled so far and yields the record number j: 01 for the first, 02
			// for the second, up to 0a for the tenth, in lowercase hex.
			int i = 0;// 计数
			// The select and the 0084 command are sent just before each write because the write's
			// MAC is computed over the data in the 0084 response. rapdu is not reassigned between
			// that response and doMac.
			for (Iterator it = al.iterator(); it.hasNext(); ) {
				//将发票取出来
				String p5 = "00A4000002EF05";//选择当前发票信息
				byte command05[] = Util.HexString2Bytes(p5);
				capdu.setLength(0);
				capdu.append(command05);
				System.out.println(HexString.hexify(command05));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
						.hexify(rapdu.sw2()));

				String p6 = "0084000004";//发票申请认证码
				byte command06[] = Util.HexString2Bytes(p6);
				capdu.setLength(0);
				capdu.append(command06);
				System.out.println(HexString.hexify(command06));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
						.hexify(rapdu.sw2()));
				System.out.println("==============FUCK========================");
				byte arr[] = rapdu.data();
				System.out.println("rapdu.data=" + arr);
				for (int index = 0; index < arr.length; index++) {
					System.out.println("by[" + index + "] = " + arr[index]);
				}
				// next() is called once per pass, so each write consumes exactly one batch map.
				HashMap hm = (HashMap) it.next();
				Hashtable tmp =new Hashtable();
				tmp.put("startno", (String)hm.get("INVOICE_START_NO"));
				tmp.put("endno", (String)hm.get("INVOICE_END_NO"));

				/** 发票代码,因为不够20位,所以拼接0
				 * 如00000000353412022940 ，发票代码是353412022940.
				 */
				String invoiceNO = String.valueOf(hm.get("INVOICE_CODE"));
				// Pads on the left with 0 to 20 characters, counted as bytes in the platform
				// default charset. For example, 353412022940 (12 bytes) gains 8 zeros to give
				// 00000000353412022940. Codes of 20 or more are kept unchanged.
				int length = invoiceNO.getBytes().length;
				if (length < 20) {
					for (int ii = 0; ii < (20 - length); ii++) {
						invoiceNO = "0" + invoiceNO;
					}
				}
				System.out.println("invoiceNO=============" + invoiceNO);
				/** 获取开始号码，用8位16进制表示
				 */
				aa[0] = Integer.parseInt((String) hm.get("INVOICE_START_NO"));
				// Gives 8 uppercase hex digits with leading zeros; start 100 gives 00000064. Text
				// that is not a decimal int makes parseInt throw NumberFormatException, which
				// leaves push after the finally shuts the card down.
				String start = String.format("%1$08X", aa);
				System.out.println("start=============" + start);
				/** 获取截止号码，用8位16进制表示
				 */
				aa[0] = Integer.parseInt((String) hm.get("INVOICE_END_NO"));
				String end = String.format("%1$08X", aa);
				System.out.println("end=============" + end);
				/** 获取本卷共页数,用4位16进制表示
				 */
				aa[0] = Integer.parseInt((String) hm.get("INVOICE_VOLUME"));
				// Volume takes 4 hex digits, so 100 gives 0064; a value above 65535 yields more
				// digits and makes the command longer.
				String juan = String.format("%1$04X", aa);
				System.out.println("juan=============" + juan);
				//获取发票种类（卷）号，用2位16进制表示
				String j = Integer.toHexString(i++ + 1);
				if (j.length() < 2) {
					j = "0" + j;
				}
				//发票的信息全部准备就绪,发送给电子钥匙
				String p7 = "04DC" + j + "0418" + invoiceNO + start + end + juan;
				// After the header with j come 40 hex digits of record data: code, start, end and
				// volume. For the example batch in slot 01, they are 00000000353412022940,
				// 00000064, 000000C7 and 0064.
				System.out.println("p7====" + p7);
				System.out.println("sw1 sw2 = "+rapdu.sw1()+" "+rapdu.sw2());
				// doMac gets the 0084 response data, damk as hex, and p7 as hex. The MAC bytes
				// come back under mac and are appended as hex, so header, record and MAC go to the
				// card in one command.
				p7 += Util.toHexString(((byte[]) this.doMac(rapdu.data(), damk, p7).get("mac")));
				//用上面拿到的mac再次发送给电子钥匙
				byte command07[] = Util.HexString2Bytes(p7);
				capdu.setLength(0);
				capdu.append(command07);
				System.out.println(HexString.hexify(command07));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
						.hexify(rapdu.sw2()));
			}
		} catch (OpenCardException ex) {
			ex.printStackTrace();
			// On OpenCard or class-loading failure push returns null, which write maps to 0. The
			// finally still runs, so SmartCard.shutdown is called on every exit, including the
			// early no-card return.
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}
		}
		// The response to the final command sent, which write inspects for 90 00.
		return rapdu;

	}

	/**
	 * 处理EJB返回的数据
	 */
	private ArrayList splitInvoice(ArrayList info) {
		ArrayList al = new ArrayList();
		// info.get(1) needs at least two elements or it throws IndexOutOfBoundsException. Each
		// non-empty string then becomes a map with the same four keys and comma layout that
		// push(String) uses for page fields.
		System.out.println(info.get(1));
		for(Iterator it = info.iterator();it.hasNext();){
			String str = (String) it.next();
			System.out.println("str="+str);
			if(str != null && !"".equals(str)){
				HashMap hm = new HashMap();
				String invoice[] = str.split(",");
				hm.put("INVOICE_CODE", invoice[0]);
				hm.put("INVOICE_START_NO", invoice[1]);
				hm.put("INVOICE_END_NO", invoice[2]);
				hm.put("INVOICE_VOLUME", invoice[3]);
				al.add(hm);
			}

		}
		return al;
	}


	/**
	 * 将给定的发票信息写入卡中,并更新其状态
	 */
	private ResponseAPDU push(ArrayList al) throws ReaderPCSCException {
		// Runs the same session as push(String), but the identifiers come from the unsuffixed
		// fields TAXPAYER_NO, FISCAL_CARD_NO and MACHINE_NO, and the batches come from the list
		// argument. This method returns null on every path, and OpenCard failures are only
		// printed.
		SmartCard sc = null;
		PassThruCardService ptcs = null;
		CardRequest cr = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;
		try {
			HashMap servletHm;
			String taxpayerno = CallJavaScript.callJs(this, "document.getElementById(\"TAXPAYER_NO\").value;");
			String fcardno = CallJavaScript.callJs(this, "document.getElementById(\"FISCAL_CARD_NO\").value;");
			String machineno = CallJavaScript.callJs(this, "document.getElementById(\"MACHINE_NO\").value;");
			servletHm = deduceKey(taxpayerno, fcardno, 10);
			String damk = new String((byte[])servletHm.get("user_card_key"));//取出用户卡管理密钥
			System.out.println("damk : ******");
			servletHm = deduceKey(taxpayerno, fcardno, 20);
			String level2key = new String((byte[])servletHm.get("fiscal_card_key"));
			System.out.println("level2key : ******");
			servletHm = deduceKey(machineno, fcardno, 10);//获取税控IC卡密钥
			String fiscalkey = new String((byte[])servletHm.get("user_card_key"));
			System.out.println("fiscalkey : ******");
			if (cr == null) {
				SmartCard.start();
				cr = new CardRequest(CardRequest.ANYCARD, null,	PassThruCardService.class);
				cr.setTimeout(5);
				System.out.println("SmartCard is Start!");
			}
			sc = SmartCard.waitForCard(cr);
			if (sc == null) {
				System.out.println("卡未插入读卡器");
				return null;
			}
			capdu = new CommandAPDU(0xFF);
			ptcs = (PassThruCardService) sc.getCardService(PassThruCardService.class, true);
			String p1 = "00A4000002EF03";//选择主目录
			byte command01[] = Util.HexString2Bytes(p1);
			capdu.setLength(0);
			capdu.append(command01);
			System.out.println(HexString.hexify(command01));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));

			String p2 = "00A40000022F02";//选择基本信息目录
			byte command02[] = Util.HexString2Bytes(p2);
			capdu.setLength(0);
			capdu.append(command02);
			System.out.println(HexString.hexify(command02));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));


			String p3 = "0020000004" + Util.setting("pin");//验证ISO密钥
			byte command03[] = Util.HexString2Bytes(p3);
			capdu.setLength(0);
			capdu.append(command03);
			System.out.println(HexString.hexify(command03));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));
			String p4 = "0020000108" + Util.setting("key");//验证二级密码
			byte command04[] = Util.HexString2Bytes(p4);
			capdu.setLength(0);
			capdu.append(command04);
			System.out.println(HexString.hexify(command04));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));
			//以上卡已经解锁
			//循环发票信息
			int len = al.size();
			Integer aa[] = new Integer[1];
			int i = 0;// 计数
			// Walks the list by index. Each map must hold the four INVOICE_ keys, and its record
			// number j follows its list position, so the first entry is 01.
			for(int num =0;num<len;num++){
				//将发票取出来
				String p5 = "00A4000002EF05";//选择当前发票信息
				byte command05[] = Util.HexString2Bytes(p5);
				capdu.setLength(0);
				capdu.append(command05);
				System.out.println(HexString.hexify(command05));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
						.hexify(rapdu.sw2()));

				String p6 = "0084000004";//发票申请认证码
				byte command06[] = Util.HexString2Bytes(p6);
				capdu.setLength(0);
				capdu.append(command06);
				System.out.println(HexString.hexify(command06));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
						.hexify(rapdu.sw2()));
				HashMap hm = (HashMap) al.get(num);
				Hashtable tmp =new Hashtable();
				tmp.put("startno", (String)hm.get("INVOICE_START_NO"));
				tmp.put("endno", (String)hm.get("INVOICE_END_NO"));

				/** 发票代码,因为不够20位,所以拼接0
				 * 如00000000353412022940 ，发票代码是353412022940.
				 */
				String invoiceNO = String.valueOf(hm.get("INVOICE_CODE"));
				int length = invoiceNO.getBytes().length;
				if (length < 20) {
					for (int ii = 0; ii < (20 - length); ii++) {
						invoiceNO = "0" + invoiceNO;
					}
				}
				System.out.println("invoiceNO=============" + invoiceNO);
				/** 获取开始号码，用8位16进制表示
				 */
				aa[0] = Integer.parseInt((String) hm.get("INVOICE_START_NO"));
				String start = String.format("%1$08X", aa);
				System.out.println("start=============" + start);
				/** 获取截止号码，用8位16进制表示
				 */
				aa[0] = Integer.parseInt((String) hm.get("INVOICE_END_NO"));
				String end = String.format("%1$08X", aa);
				System.out.println("end=============" + end);
				/** 获取本卷共页数,用4位16进制表示
				 */
				aa[0] = Integer.parseInt((String) hm.get("INVOICE_VOLUME"));
				String juan = String.format("%1$04X", aa);
				System.out.println("juan=============" + juan);
				//获取发票种类（卷）号，用2位16进制表示
				String j = Integer.toHexString(i++ + 1);
				if (j.length() < 2) {
					j = "0" + j;
				}
				//发票的信息全部准备就绪,发送给电子钥匙
				String p7 = "04DC" + j + "0418" + invoiceNO + start + end + juan;
				System.out.println("p7====" + p7);
				System.out.println("==============FUCK========================");
				// rapdu still holds the 0084 response here, since no command is sent between it
				// and doMac.
				byte arr[] = rapdu.data();
				System.out.println("rapdu.data=" + arr);
				for (int index = 0; index < arr.length; index++) {
					System.out.println("by[" + index + "] = " + arr[index]);
				}
				System.out.println("sw1 sw2 = "+rapdu.sw1()+" "+rapdu.sw2());
				p7 += Util.toHexString(((byte[]) this.doMac(rapdu.data(), damk, p7).get("mac")));
				//用上面拿到的mac再次发送给电子钥匙
				byte command07[] = Util.HexString2Bytes(p7);
				capdu.setLength(0);
				capdu.append(command07);
				System.out.println(HexString.hexify(command07));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
						.hexify(rapdu.sw2()));
				// Called after each write command is sent, with that batch's startno and endno,
				// whatever status the write returned.
				updateState(tmp);
			}
		} catch (OpenCardException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}
		}
		return null;

	}

	/**
	 * 读取卡中的税号和发票信息
	 */
	private ArrayList read() throws ReaderPCSCException {
		// Uses the static sc, ptcs, cr, capdu and rapdu fields rather than locals. It unlocks the
		// card like push, reads the basic information file for the taxpayer number, then reads
		// records 01 to 0a into maps. It returns null when no card is found; after an OpenCard
		// failure it returns whatever maps were collected, possibly none.
		ArrayList al = new ArrayList();
		try {
			// cr is static, so start and request setup run only while it is still null; a request
			// built by an earlier call is reused.
			if (cr == null) {
				SmartCard.start();
				cr = new CardRequest(CardRequest.ANYCARD, null,	PassThruCardService.class);
				cr.setTimeout(5);
				System.out.println("SmartCard is Start!");
			}
			sc = SmartCard.waitForCard(cr);
			if (sc == null) {
				System.out.println("卡未插入读卡器");
				return null;
			}
			capdu = new CommandAPDU(0xFF);
			ptcs = (PassThruCardService) sc.getCardService(PassThruCardService.class, true);

			String p1 = "00A4000002EF03";//选择主目录
			byte command01[] = Util.HexString2Bytes(p1);
			capdu.setLength(0);
			capdu.append(command01);
			System.out.println(HexString.hexify(command01));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));

			String p2 = "00A40000022F02";//选择基本信息目录
			byte command02[] = Util.HexString2Bytes(p2);
			capdu.setLength(0);
			capdu.append(command02);
			System.out.println(HexString.hexify(command02));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));


			String p3 = "0020000004" + Util.setting("pin");//验证ISO密钥
			byte command03[] = Util.HexString2Bytes(p3);
			capdu.setLength(0);
			capdu.append(command03);
			System.out.println(HexString.hexify(command03));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));

			String p4 = "0020000108" + Util.setting("key");//验证二级密码
			byte command04[] = Util.HexString2Bytes(p4);
			capdu.setLength(0);
			capdu.append(command04);
			System.out.println(HexString.hexify(command04));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));

			String p5 = "00A4000002EF02";//选择基本信息目录下文件
			byte command05[] = Util.HexString2Bytes(p5);
			capdu.setLength(0);
			capdu.append(command05);
			System.out.println(HexString.hexify(command05));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));

			String p6 = "00B000003D";//读取基本信息
			byte command06[] = Util.HexString2Bytes(p6);
			capdu.setLength(0);
			capdu.append(command06);
			System.out.println(HexString.hexify(command06));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
					.hexify(rapdu.sw2()));

			System.out.println("result=====" + HexString.hexify(rapdu.data()));
			//1.获取税号
			String data = HexString.hexify(rapdu.data()).replaceAll(" ", "");
			data = data.replaceAll("\n", "");
			System.out.println(data);
			String userno = data.substring(4, 20);//获取税号
			System.out.println(userno);
			/**
			 * 循环将电子钥匙中的发票取出来,填充al
			 */
			for (int i = 1; i <= 10; i++) {
				HashMap hm = new HashMap();
				String p7 = "00A4000002EF05";//选择当前发票信息
				byte command07[] = Util.HexString2Bytes(p7);
				capdu.setLength(0);
				capdu.append(command07);
				System.out.println(HexString.hexify(command07));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
						.hexify(rapdu.sw2()));

				String j = Integer.toHexString(i);
				if (j.length() < 2) {
					j = "0" + j;
				}
				String p8 = "00B2" + j + "0414";//读取当前发票信息
				byte command08[] = Util.HexString2Bytes(p8);
				capdu.setLength(0);
				capdu.append(command08);
				System.out.println(HexString.hexify(command08));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1()) + HexString
						.hexify(rapdu.sw2()));
				System.out.println("result=====" + HexString.hexify(rapdu.data()));
				String data2 = HexString.hexify(rapdu.data()).replaceAll(" ", "");
				data2 = data2.replaceAll("\n", "");
				System.out.println(data2);
				// A record containing 40 zero digits anywhere is skipped as empty. Otherwise
				// digits 0 to 19 give the code, still zero-padded as written. Digits 20 to 27 give
				// the start, 28 to 35 the end and 36 to 39 the volume, each turned back into
				// decimal text; for example, 00000064 gives 100.
				if (!(data2.indexOf("0000000000000000000000000000000000000000") >= 0)) {
					hm.put("TAXPAYER_NO", userno);
					String invoiceCode = data2.substring(0, 20);
					System.out.println(Util.HexString2Bytes(data2.substring(20, 28)));
					// An 8-digit value above 7FFFFFFF does not fit an int, so parseInt with radix
					// 16 throws NumberFormatException.
					String startno = java.lang.Integer.toString(java.lang.Integer.parseInt(data2.substring(20, 28), 16), 10);
					String endno = java.lang.Integer.toString(java.lang.Integer.parseInt(data2.substring(28, 36), 16), 10);
					String invoiceNum = java.lang.Integer.toString(java.lang.Integer.parseInt(data2.substring(36, 40), 16), 10);
					System.out.println(invoiceCode+" "+startno+" "+endno+" "+invoiceNum);
					hm.put("INVOICE_CODE", invoiceCode);
					hm.put("INVOICE_START_NO", startno);
					hm.put("INVOICE_END_NO", endno);
					hm.put("INVOICE_VOLUME", invoiceNum);
					al.add(hm);
				}
			}
		} catch (OpenCardException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}
		}
		return al;

	}

	/**
	 * Only read() uses these, because push declares locals with the same names; being static, they
	 * are shared by all instances of the class.
	 */
	private static SmartCard sc = null;
	private static PassThruCardService ptcs = null;
	private static CardRequest cr = null;
	private static CommandAPDU capdu = null;
	private static ResponseAPDU rapdu = null;


	/**
	 *
	 * @param user_code 用户编码
	 * @param fiscal_card_no 税卡卡号
	 * @param keytype 密钥类型, 10 或 20
	 */
	private HashMap deduceKey(String user_code, String fiscal_card_no,
			int keytype) {
		// Only keytype 10 or 20 puts a value in the map; any other type returns an empty map, so a
		// lookup by either key then yields null.
		DeduceKey dk = DeduceKey.getInstance();
		HashMap hm = new HashMap();
		if (keytype == 10) {
			hm.put("user_card_key", dk.doDeduce(user_code, fiscal_card_no, 10));
		}
		if (keytype == 20) {
			hm.put("fiscal_card_key", dk.doDeduce(user_code, fiscal_card_no, 20));
		}
		return hm;
	}

	/**
	 * Parses key and data as hex text and passes them, with the bytes the card returned, to
	 * GetMac.doGetMAC; the result goes back under the single key mac, which push casts to byte[].
	 */
	private HashMap doMac(byte random[], String key, String data) {
		GetMac gm = GetMac.getInstance();
		HashMap ht = new HashMap();
		ht.put("mac", gm.doGetMAC(random, Util.HexString2Bytes(key), Util.HexString2Bytes(data)));
		return ht;
	}

	private static String escapeJsString(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			if (c == '\\' || c == '"' || c == '\'') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04X", Integer.valueOf(c)));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Parses key and data as hex text and returns the DataEncrypt result under the key
	 * encrypt_data.
	 */
	private HashMap doEncrypt(String key, String data) {
		DataEncrypt de = DataEncrypt.getInstance();
		HashMap ht = new HashMap();
		ht.put("encrypt_data", de.doDataEncrypt(Util.HexString2Bytes(key), Util.HexString2Bytes(data)));
		return ht;
	}
}
