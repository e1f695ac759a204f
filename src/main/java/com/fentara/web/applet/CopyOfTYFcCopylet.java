/*
 * Drives a smart card through a fixed setup sequence from a browser applet, using values read from
 * the hosting page's form fields and from local settings. copyTYFiscalCard is the entry point and
 * reports 1 or 0 from the status of the last command that copyCard sends. copyCard derives keys
 * through deduceKey, opens one card session and sends every command through a single reused
 * CommandAPDU buffer. Several writes carry a MAC from doMac, computed over the command hex with a
 * card challenge from the command just before it. Later steps read data back from the card, derive
 * the keys again from it and send a final MAC-protected command.
 */
package com.fentara.web.applet;

import com.fentara.encrypt.DataEncrypt;
import com.fentara.mac.GetMac;
import com.fentara.subkeydeduce.DeduceKey;
import com.fentara.util.Util;

import java.applet.Applet;
import java.awt.HeadlessException;
import java.util.HashMap;

import javax.swing.JOptionPane;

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
 * Applet whose only work beyond startup is the card sequence; destroy, start and stop do nothing.
 */
public class CopyOfTYFcCopylet extends Applet {
	
private static final long serialVersionUID = -7749286138134633823L;

	public CopyOfTYFcCopylet() throws HeadlessException {
	}
	public void destroy() {

	}
	public String getAppletInfo() {
		return "This is my default applet created by Eclipse";
	}
	/**
	 * Runs once when the applet loads; if SetEnv reports false, an information dialog is shown and
	 * loading goes on without any other change.
	 */
	public void init() {
		SetEnvironment se = new SetEnvironment();
		boolean fla = se.SetEnv();
		if(!fla) {
			JOptionPane.showMessageDialog(null, "系统运行环境错误", "设置系统运行环境", JOptionPane.INFORMATION_MESSAGE, null);
		}
	}

	public void start() {
	}
	public void stop() {
	}
	
	/**
	 * 拷贝税控卡，成功(最后一条指令返回9000)返回1，失败返回0
	 */
	public int copyTYFiscalCard() throws ReaderPCSCException {
		// Only the final response counts: status bytes 0x90 0x00 give 1, and a null (no card, or a
		// caught card exception) or any other status gives 0. Intermediate command statuses are
		// printed but never checked.
		ResponseAPDU res = copyCard();
		if(res != null && res.sw1() == (byte) 0x90 && res.sw2() == 0x00) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * 拷贝税控卡操作
	 * 
	 * @return 最后一条指令的响应，未插卡或出错时为null
	 * @throws ReaderPCSCException 
	 */
	private ResponseAPDU copyCard() throws ReaderPCSCException {
		// All locals start as null, so the cr == null test below is always true and a card session
		// is started on every call.
		SmartCard sc = null;
		PassThruCardService ptcs = null;
		CardRequest cr = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;
		
		// Read from the settings through Util.setting and spliced as hex text into two later
		// commands.
		String machinekey = Util.setting("machinekey");
		HashMap servletHm;
		
		// Each page field is fetched by running a JavaScript expression in the page; the three
		// values here feed key derivation and, later, the written record.
		String taxpayerno = CallJavaScript.callJs(this, "document.getElementById(\"TAXPAYER_NO\").value;");
		System.out.println("taxpayerno = "+taxpayerno);
		String fcardno = CallJavaScript.callJs(this, "document.getElementById(\"FISCAL_CARD_NO\").value;");
		System.out.println("fcardno = "+fcardno);
		String machineno = CallJavaScript.callJs(this, "document.getElementById(\"MACHINE_NO\").value;");
		System.out.println("machineno = "+machineno);
		
		// Derivation type 10 fills "user_card_key" and type 20 fills "fiscal_card_key"; asking for
		// the other name would get null and fail in the String constructor. The derived bytes are
		// turned into text, spliced into hex command strings and parsed back to bytes by doMac.
		servletHm = deduceKey(taxpayerno, fcardno, 10);
		String damk = new String((byte []) servletHm.get("user_card_key"));
		
		servletHm = deduceKey(taxpayerno, fcardno, 20);
		String level2key = new String((byte []) servletHm.get("fiscal_card_key"));
		
		// Same derivation as damk, but keyed on the machine number instead of the taxpayer number.
		servletHm = deduceKey(machineno, fcardno, 10);
		String fiscalkey = new String((byte []) servletHm.get("user_card_key"));
		
		try{
			if (cr == null) {
				// Starts the OpenCard framework; the finally block shuts it down on every way out
				// of this try, including the early return when no card is found.
				SmartCard.start();
				cr = new CardRequest(CardRequest.ANYCARD, null, PassThruCardService.class);
				// A card must be presented within this timeout, after which waitForCard gives
				// null.
				cr.setTimeout(5);
				System.out.println("SmartCard is Start!");
			}
			
			sc = SmartCard.waitForCard(cr);
			if (sc == null) {
				System.out.println("卡未插入读卡器");
				return null;
			} else {
				//响应APDU
				byte[] command = new byte[]{(byte)0x80,(byte)0x0E,(byte)0x00,(byte)0x00,(byte)0x02,(byte)0x3F,(byte)0x00};
				// One command buffer with room for 300 bytes is reused for every command; each use
				// resets its length to 0 before appending, or the new bytes would follow the old
				// ones.
				capdu = new CommandAPDU(300);
				
				// The pass-through service sends raw command bytes and returns raw responses, so
				// all structure comes from the hex strings built here.
				ptcs = (PassThruCardService)sc.getCardService(PassThruCardService.class, true);
				capdu.setLength(0); //对象归零
				capdu.append(command);
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 格式化卡
				String a1 = "800E0000023F00";
				// Same bytes as the command just sent, this time built from a hex string and sent
				// again.
				byte[] commanda1 = Util.HexString2Bytes(a1);
				capdu.setLength(0); //对象归零
				capdu.append(commanda1);
				System.out.println(HexString.hexify(commanda1));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 创建DF
				String a = "80E000000A0F015452325541533500";
				byte[] command1 = Util.HexString2Bytes(a);
				capdu.setLength(0); //对象归零
				capdu.append(command1);
				System.out.println(HexString.hexify(command1));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//////创建查询口令
				String b = "80E00200075168000F0F0008";
				byte[] command2 = Util.HexString2Bytes(b);
				capdu.setLength(0); //对象归零
				capdu.append(command2);
				System.out.println(HexString.hexify(command2));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 选择DF
				String b1 = "00A40000025168";
				byte[] command44 = Util.HexString2Bytes(b1);
				capdu.setLength(0); //对象归零
				capdu.append(command44);
				System.out.println(HexString.hexify(command44));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 写入口令
				String b2 = "00D60000081110225091517722";
				byte[] command45 = Util.HexString2Bytes(b2);
				capdu.setLength(0); //对象归零
				capdu.append(command45);
				System.out.println(HexString.hexify(command45));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 选择MF
				String b3 = "00A40000023F00";
				byte[] command46 = Util.HexString2Bytes(b3);
				capdu.setLength(0); //对象归零
				capdu.append(command46);
				System.out.println(HexString.hexify(command46));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				////创建EF
				String d = "80E001000A2F020F005453414D3031";
				byte[] command4 = Util.HexString2Bytes(d);
				capdu.setLength(0); //对象归零
				capdu.append(command4);
				System.out.println(HexString.hexify(command4));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 创建文件2F01
				String e = "80E00200072F01051F001019";
				byte[] command5 = Util.HexString2Bytes(e);
				capdu.setLength(0); //对象归零
				capdu.append(command5);
				System.out.println(HexString.hexify(command5));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//添加密钥 二级密钥
				String f = "80D4000018010100050F000FFF"+level2key;
				byte[] command6 = Util.HexString2Bytes(f);
				capdu.setLength(0); //对象归零
				capdu.append(command6);
				System.out.println(HexString.hexify(command6));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//添加密钥 二级维护密钥
				String h = "80D4000018010100060F000FFF"+level2key;
				byte[] command8 = Util.HexString2Bytes(h);
				capdu.setLength(0); //对象归零
				capdu.append(command8);
				System.out.println(HexString.hexify(command8));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//添加密钥 二级维护主算法
				String g = "80D4000018010100070F000FFF"+level2key;
				byte[] command7 = Util.HexString2Bytes(g);
				capdu.setLength(0); //对象归零
				capdu.append(command7);
				System.out.println(HexString.hexify(command7));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//添加密钥 二级维护副算法
				String h1 = "80D4000018010100090F000FFF" + Util.setting("mackey");
				byte[] command48 = Util.HexString2Bytes(h1);
				capdu.setLength(0); //对象归零
				capdu.append(command48);
				System.out.println(HexString.hexify(command48));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//添加密钥 二级税控卡密钥
				String i = "80D40000180101000A0F000FFF"+level2key;
				byte[] command9 = Util.HexString2Bytes(i);
				capdu.setLength(0); //对象归零
				capdu.append(command9);
				System.out.println(HexString.hexify(command9));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//添加密钥 二级发行员密钥
				String j = "80D4000018010100120F000FFF"+fiscalkey;
				byte[] command10 = Util.HexString2Bytes(j);
				capdu.setLength(0); //对象归零
				capdu.append(command10);
				System.out.println(HexString.hexify(command10));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//添加密钥 二级过程密钥
				String k = "80D4000018010100130F000FFF"+level2key;
				byte[] command11 = Util.HexString2Bytes(k);
				capdu.setLength(0); //对象归零
				capdu.append(command11);
				System.out.println(HexString.hexify(command11));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//添加密钥 DA认证密钥
				String a11 = "80D4000018010100140F000FFF"+damk;
				byte[] command38 = Util.HexString2Bytes(a11);
				capdu.setLength(0); //对象归零
				capdu.append(command38);
				System.out.println(HexString.hexify(command38));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//添加密钥 二级发行密钥
				String l = "80D4000010010100110F010F33"+machinekey;
				byte[] command12 = Util.HexString2Bytes(l);
				capdu.setLength(0); //对象归零
				capdu.append(command12);
				System.out.println(HexString.hexify(command12));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//创建文件EF01
				String m = "80E0020007EF01000F100017";
				byte[] command13 = Util.HexString2Bytes(m);
				capdu.setLength(0); //对象归零
				capdu.append(command13);
				System.out.println(HexString.hexify(command13));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 选择EF01并取随机数
				byte[] command30 = new byte[]{(byte) 0x00,(byte)0xA4,(byte)0x00,(byte)0x00,(byte)0x02,(byte)0xEF,(byte)0x01};
				// Selecting the file must come first; the next command's response data (the
				// challenge) is then used as the random input to the MAC for the record written to
				// this file.
				capdu.setLength(0); //对象归零
				capdu.append(command30);
				rapdu = ptcs.sendCommandAPDU(capdu);
				byte[] command33 = new byte[]{(byte) 0x00,(byte)0x84,(byte)0x00,(byte)0x00,(byte)0x04};
				capdu.setLength(0); //对象归零
				capdu.append(command33);
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.data()));
				
				// Right-pads the page value with "0" up to 12 bytes, counting bytes of the
				// platform charset, not characters: "1234" becomes "123400000000". A value of 12
				// bytes or more is used unchanged.
				String index = CallJavaScript.callJs(this, "document.getElementById(\"SZSM_INDEX\").value;");
				StringBuffer sb = new StringBuffer(index);
				int leng = index.getBytes().length;
				if (leng < 12) {
					for (int ii = 0 ; ii < 12-leng ; ii++) {
						sb.append("0");
					}
				}
				System.out.println(sb.toString());
				Long[] in = new Long[1];
				
				String MAKE_MAX_SINGLE = CallJavaScript.callJs(this, "document.getElementById(\"MAKE_MAX_SINGLE\").value;");
				// Long.valueOf throws NumberFormatException on non-numeric text; none of the catch
				// clauses handle it, so it leaves the method after the finally block shuts the
				// card down.
				in[0] = Long.valueOf(MAKE_MAX_SINGLE);
				// Eight uppercase hex digits, e.g. 1000 gives "000003E8"; values above 0xFFFFFFFF
				// give more digits and shift every field after it.
				String make_max_single =String.format("%1$08X", in );
				
				String MAKE_MAX_SUM = CallJavaScript.callJs(this, "document.getElementById(\"MAKE_MAX_SUM\").value;");
				in[0] = Long.valueOf(MAKE_MAX_SUM);
				String make_max_sum =String.format("%1$08X", in );
				
				String BACK_MAX_SUM = CallJavaScript.callJs(this, "document.getElementById(\"BACK_MAX_SUM\").value;");
				in[0] = Long.valueOf(BACK_MAX_SUM);
				String back_max_sum =String.format("%1$08X", in);
				
				// MAKE_END_DATE and DECLARE_MAKE_TYPE are inserted as typed, so their text becomes
				// part of the hex command.
				String MAKE_END_DATE = CallJavaScript.callJs(this, "document.getElementById(\"MAKE_END_DATE\").value;");
				
				String DECLARE_MAKE_TYPE = CallJavaScript.callJs(this, "document.getElementById(\"DECLARE_MAKE_TYPE\").value;");
				System.out.println("DECLARE_MAKE_TYPE = "+DECLARE_MAKE_TYPE);
				// The MAC covers this whole string, header included, so the header must be in
				// place before doMac runs.
				String n = "04D600001B" + MAKE_END_DATE + make_max_single + make_max_sum + back_max_sum+sb.toString()+DECLARE_MAKE_TYPE+"1";// 实际的值，等于帧头+数据
				System.out.println("n = "+n);
				// rapdu here still holds the challenge from the read before; any command sent
				// between the two would change the MAC's random input.
				n = n+Util.toHexString((byte[]) doMac(rapdu.data(),level2key,n).get("mac"));
				
				byte[] command14 = Util.HexString2Bytes(n);
				capdu.setLength(0); //对象归零
				capdu.append(command14);
				System.out.println(HexString.hexify(command14));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//创建文件EF02
				String o = "80E0020007EF02200F0f0067";
				byte[] command15 = Util.HexString2Bytes(o);
				capdu.setLength(0); //对象归零
				capdu.append(command15);
				System.out.println(HexString.hexify(command15));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// The same select-then-challenge order as for EF01, this time for the MAC of the
				// record written into EF02.
				byte[] command31 = new byte[]{(byte) 0x00,(byte)0xA4,(byte)0x00,(byte)0x00,(byte)0x02,(byte)0xEF,(byte)0x02};
				capdu.setLength(0); //对象归零
				capdu.append(command31);
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
	
				byte[] command32 = new byte[]{(byte) 0x00,(byte)0x84,(byte)0x00,(byte)0x00,(byte)0x04};
				capdu.setLength(0); //对象归零
				capdu.append(command32);
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.data()));
				
				// The code's bytes become hex and are right-padded with "0" to 40 hex digits (20
				// bytes): a 10-byte code gives 20 hex digits plus 20 zeros.
				String taxpayercode = Util.toHexString(CallJavaScript.callJs(this, "document.getElementById(\"TAXPAYER_CODE\").value;").getBytes());
				int length = taxpayercode.getBytes().length;
				if(length < 40) {
					for(int len=0 ; len<40-length ; len++) {
						taxpayercode = taxpayercode + "0";
					}
				}
				// Padded with spaces to 40 bytes before hex conversion, so it becomes 80 hex
				// digits; a name longer than 40 bytes is kept whole and lengthens the record.
				String taxpayername = CallJavaScript.callJs(this, "document.getElementById(\"TAXPAYER_NAME\").value;");
				length = taxpayername.getBytes().length;
				if(length < 40) {
					for(int ii=0 ; ii<40-length ; ii++) {
						taxpayername = taxpayername + " ";
					}
				}
				Integer[] ia = new Integer[1];
				String ORGAN_CODE = CallJavaScript.callJs(this, "document.getElementById(\"ORGAN_CODE\").value;");
				
				String DECLARE_TYPE = CallJavaScript.callJs(this, "document.getElementById(\"DECLARE_TYPE\").value;");
				
				// Integer.valueOf throws NumberFormatException on bad text, which propagates like
				// the Long parses above.
				ia[0] = Integer.valueOf(ORGAN_CODE);
				// Field order in this string sets where each value lands on the card; fcardno,
				// machineno, taxpayerno and both page dates go in as raw text with no padding or
				// check.
				String p = "04D600006B0001" + fcardno + machineno + taxpayerno + taxpayercode + CallJavaScript.callJs(this, "document.getElementById(\"F_START_DATE\").value;") + CallJavaScript.callJs(this, "document.getElementById(\"F_END_DATE\").value;") + "00" + "00" + "60" +Util.toHexString(taxpayername.getBytes()) + String.format("%1$08X", ia) + "0" + DECLARE_TYPE + "00";
				System.out.println("fc p :" +p);
				// MAC from the challenge read after selecting EF02, with level2key over the full
				// command string.
				p = p + Util.toHexString((byte[]) doMac(rapdu.data(),level2key,p).get("mac"));
				
				byte[] command16 = Util.HexString2Bytes(p);
				capdu.setLength(0); //对象归零
				capdu.append(command16);
				System.out.println(HexString.hexify(command16));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//创建文件EF03
				String q = "80E0020007EF03030F10644C";
				byte[] command17 = Util.HexString2Bytes(q);
				capdu.setLength(0); //对象归零
				capdu.append(command17);
				System.out.println(HexString.hexify(command17));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 创建文件FF01
				String r1 = "80E0020007FF01000FF00054";
				byte[] commandr1 = Util.HexString2Bytes(r1);
				capdu.setLength(0); //对象归零
				capdu.append(commandr1);
				System.out.println(HexString.hexify(commandr1));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 创建文件FF02
				String r2 = "80E0020007FF02000FF00008";
				byte[] commandr2 = Util.HexString2Bytes(r2);
				capdu.setLength(0); //对象归零
				capdu.append(commandr2);
				System.out.println(HexString.hexify(commandr2));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//创建文件FF03
				String r3 = "80E0020007FF03000F1000C8";
				byte[] commandr3 = Util.HexString2Bytes(r3);
				capdu.setLength(0); //对象归零
				capdu.append(commandr3);
				System.out.println(HexString.hexify(commandr3));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
								
				//创建文件EF04
				String r = "80E0020007EF04030F103C53";
				byte[] command18 = Util.HexString2Bytes(r);
				capdu.setLength(0); //对象归零
				capdu.append(command18);
				System.out.println(HexString.hexify(command18));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//创建文件EF05
				String s = "80E0020007EF05000F2F0013";
				byte[] command19 = Util.HexString2Bytes(s);
				capdu.setLength(0); //对象归零
				capdu.append(command19);
				System.out.println(HexString.hexify(command19));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				byte[] command321 = new byte[]{(byte) 0x00,(byte)0x84,(byte)0x00,(byte)0x00,(byte)0x04};
				capdu.setLength(0); //对象归零
				capdu.append(command321);
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.data()));
				
				//创建文件EF07
				String t = "80E0020007EF07001F100050";
				byte[] command20 = Util.HexString2Bytes(t);
				capdu.setLength(0); //对象归零
				capdu.append(command20);
				System.out.println(HexString.hexify(command20));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//创建文件EF11
				String t1 = "80E0020008EF1108F0F001450F";
				byte[] command42 = Util.HexString2Bytes(t1);
				capdu.setLength(0); //对象归零
				capdu.append(command42);
				System.out.println(HexString.hexify(command42));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				//创建文件
				String t11 = "80E00200080006090FF000850F";
				byte[] command421 = Util.HexString2Bytes(t11);
				capdu.setLength(0); //对象归零
				capdu.append(command421);
				System.out.println(HexString.hexify(command421));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 转到EF1106口令保护
				String t111 = "8046000004EF110006";
				byte[] command4211 = Util.HexString2Bytes(t111);
				capdu.setLength(0); //对象归零
				capdu.append(command4211);
				System.out.println(HexString.hexify(command4211));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 维护主控密钥
				String z = "80EA2F0200";
				byte[] command26 = Util.HexString2Bytes(z);
				capdu.setLength(0); //对象归零
				capdu.append(command26);
				System.out.println(HexString.hexify(command26));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				String z1 = "80EA3F0000";
				byte[] command27 = Util.HexString2Bytes(z1);
				capdu.setLength(0); //对象归零
				capdu.append(command27);
				System.out.println(HexString.hexify(command27));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 选择MF
				String z11 = "00A40000023F00";
				byte[] command271 = Util.HexString2Bytes(z11);
				capdu.setLength(0); //对象归零
				capdu.append(command271);
				System.out.println(HexString.hexify(command271));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				String z111 = "00A40000022F02";
				byte[] command2711 = Util.HexString2Bytes(z111);
				capdu.setLength(0); //对象归零
				capdu.append(command2711);
				System.out.println(HexString.hexify(command2711));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// The PIN and the next key value come from the local settings and are appended to
				// fixed prefixes.
				String z1111 = "0020000004" + Util.setting("pin");
				byte[] command27111 = Util.HexString2Bytes(z1111);
				capdu.setLength(0); //对象归零
				capdu.append(command27111);
				System.out.println(HexString.hexify(command27111));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				String z11111 = "0020000108" + Util.setting("key");
				byte[] command271111 = Util.HexString2Bytes(z11111);
				capdu.setLength(0); //对象归零
				capdu.append(command271111);
				System.out.println(HexString.hexify(command271111));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				String z111111 = "C0F0000010";
				byte[] command2711111 = Util.HexString2Bytes(z111111);
				capdu.setLength(0); //对象归零
				capdu.append(command2711111);
				System.out.println(HexString.hexify(command2711111));
				// The response data is split by position below: its first 8 hex digits (4 bytes)
				// are the MAC random input and the rest is the MAC data.
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				System.out.println("result====="+HexString.hexify(rapdu.data()));
				String x = Util.toHexString(rapdu.data());
				// Example: for a 12-byte response, x has 24 hex digits; x.substring(0,8) is the
				// random value and x.substring(8) is the 16 digits MACed with level2key. The MAC
				// is placed between the fixed prefix and the trailing "08".
				String z1111111 = "C0F1000004" + Util.toHexString((byte[]) doMac(Util.HexString2Bytes(x.substring(0,8)),level2key,x.substring(8)).get("mac")) + "08";
				byte[] command27111111 = Util.HexString2Bytes(z1111111);
				capdu.setLength(0); //对象归零
				capdu.append(command27111111);
				System.out.println(HexString.hexify(command27111111));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				String c0f9 = "C0F9000008" + machinekey;
				byte[] commandc0f9 = Util.HexString2Bytes(c0f9);
				capdu.setLength(0); //对象归零
				capdu.append(commandc0f9);
				System.out.println(HexString.hexify(commandc0f9));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				Integer[] aa = new Integer[1];
				// Left-padded with "0" to 20 bytes, e.g. "12345" gets 15 zeros in front; a longer
				// value is kept as is.
				String invoiceNO = CallJavaScript.callJs(this, "document.getElementById(\"INVOICE_CODE\").value;");
				int ilength = invoiceNO.getBytes().length;
				if(ilength<20) {
					for(int ii=0 ; ii<20-ilength ; ii++) {
						invoiceNO =  "0" + invoiceNO;
					}
				}
				System.out.println("invoiceNO============="+invoiceNO);
				// Integer.parseInt allows only values up to 2147483647, and the %08X format gives
				// eight hex digits for non-negative ones, e.g. 1 gives "00000001".
				aa[0] = Integer.parseInt(CallJavaScript.callJs(this, "document.getElementById(\"INVOICE_START_NO\").value;"));
				String startNO =String.format("%1$08X", aa );
				System.out.println("start============="+startNO);
				aa[0] = Integer.parseInt(CallJavaScript.callJs(this, "document.getElementById(\"INVOICE_END_NO\").value;"));
		        String endNO =String.format("%1$08X", aa );
		        System.out.println("end============="+endNO);
		        
		        // Reuses the first 4 bytes of the earlier response as the random input, so no new
		        // challenge is read for this MAC.
		        byte[] random = Util.HexString2Bytes(x.substring(0, 8));
		        String p2 = "C0F7000016" + invoiceNO + startNO + endNO;
		        String tmp = invoiceNO + startNO + endNO;
		        // Unlike the other MACs, this one covers only the data part without the header,
		        // and uses damk instead of level2key.
		        String mac = Util.toHexString((byte[]) doMac(random, damk, tmp).get("mac"));
				byte[] command161 = Util.HexString2Bytes((p2+mac));
				capdu.setLength(0); //对象归零
				capdu.append(command161);
				System.out.println(HexString.hexify(command161));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// 选择MF
				String z11a = "00A40000023F00";
				byte[] command271a = Util.HexString2Bytes(z11a);
				capdu.setLength(0); //对象归零
				capdu.append(command271a);
				System.out.println(HexString.hexify(command271a));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				String z111a = "00A40000022F02";
				byte[] command2711a = Util.HexString2Bytes(z111a);
				capdu.setLength(0); //对象归零
				capdu.append(command2711a);
				System.out.println(HexString.hexify(command2711a));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				String z1111a = "0020000004" + Util.setting("pin");
				byte[] command27111a = Util.HexString2Bytes(z1111a);
				capdu.setLength(0); //对象归零
				capdu.append(command27111a);
				System.out.println(HexString.hexify(command27111a));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				String z11111a = "0020000108" + Util.setting("key");
				byte[] command271111a = Util.HexString2Bytes(z11111a);
				capdu.setLength(0); //对象归零
				capdu.append(command271111a);
				System.out.println(HexString.hexify(command271111a));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				byte[] command04 = Util.HexString2Bytes("00A4000002EF02");
				capdu.setLength(0); //对象归零
				capdu.append(command04);
				System.out.println(HexString.hexify(command04));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				byte[] command05 = Util.HexString2Bytes("00B0000067");
				capdu.setLength(0); //对象归零
				capdu.append(command05);
				System.out.println(HexString.hexify(command05));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				
				// Splits the data read back by hex-digit offsets: digits 4–19, 20–35 and 36–51, 8
				// bytes each. A response shorter than 26 bytes makes substring throw
				// StringIndexOutOfBoundsException, which is not caught.
				String ef02 = Util.toHexString(rapdu.data());
				String fiscalcardno = ef02.substring(4,20);
				System.out.println("税控卡编号: " + fiscalcardno);
				// machineno and taxpayerno are overwritten with the card's values, while fcardno
				// stays as read from the page.
				machineno = ef02.substring(20,36);
				System.out.println("税控收款机机器编号: " + machineno);
				taxpayerno = ef02.substring(36,52);
				System.out.println("纳税人编码: " + taxpayerno);
				
				// Keys are derived again from the card's taxpayer and machine numbers together
				// with the page's fcardno; only level2key is used after this.
				servletHm = deduceKey(taxpayerno, fcardno, 10);
				damk = new String((byte []) servletHm.get("user_card_key"));
				
				servletHm = deduceKey(taxpayerno, fcardno, 20);
				level2key = new String((byte []) servletHm.get("fiscal_card_key"));
				
				servletHm = deduceKey(machineno, fcardno, 10);
				fiscalkey = new String((byte []) servletHm.get("user_card_key"));
				
				String z11111c = "0084000004";
				byte[] command271111c = Util.HexString2Bytes(z11111c);
				capdu.setLength(0); //对象归零
				capdu.append(command271111c);
				System.out.println(HexString.hexify(command271111c));
				// This challenge's response data is the random input for the MAC on the last
				// command.
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				String unlock_command = "842401010C" + fiscalcardno;
				// The MAC covers the header plus the card number read from EF02; the command bytes
				// are the same string with the MAC appended.
				byte[] command06 = Util.HexString2Bytes(unlock_command + Util.toHexString((byte[]) doMac(rapdu.data(),level2key,unlock_command).get("mac")));
				capdu.setLength(0); //对象归零
				capdu.append(command06);
				System.out.println(HexString.hexify(command06));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				// The finally block still runs after this return and shuts down the card session
				// before the caller sees rapdu.
				return rapdu;
			}
		} catch (OpenCardPropertyLoadingException e) {
			e.printStackTrace();
		} catch (CardServiceException e) {
			e.printStackTrace();
		} catch (CardTerminalException e) {
			e.printStackTrace();
		}catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally{
			// 无论成功与否都关闭SmartCard
			try {
				// Runs on every path out of the try, including the early return when no card is
				// found; a failure here is only printed.
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
	/**
	 * Builds a one-entry map keyed by derivation type: 10 gives "user_card_key", 20 gives
	 * "fiscal_card_key", any other type gives an empty map.
	 */
	private HashMap deduceKey(String user_code, String fiscal_card_no, int keytype) {
		DeduceKey dk = DeduceKey.getInstance();
		HashMap hm = new HashMap();
		if(keytype == 10)
		hm.put("user_card_key", dk.doDeduce(user_code, fiscal_card_no, 10));
		if(keytype == 20)
		hm.put("fiscal_card_key", dk.doDeduce(user_code, fiscal_card_no, 20));
		return hm;
	}
	
	/**
	 * Both key and data are hex text parsed to bytes before the MAC call; the getInstance result
	 * is not kept because doGetMAC is called statically. Callers read the result under "mac" and
	 * convert it back to hex.
	 */
	private HashMap doMac(byte[] random, String key , String data) {
		GetMac.getInstance();
		HashMap ht = new HashMap();
		ht.put("mac", GetMac.doGetMAC(random, Util.HexString2Bytes(key),Util.HexString2Bytes(data)));
		
		return ht;
	}

	/**
	 * Parses key and data from hex and stores the doDataEncrypt result under "encrypt_data".
	 */
	private HashMap doEncrypt(String key, String data) {
		DataEncrypt de = DataEncrypt.getInstance();
		HashMap ht = new HashMap();
		ht.put("encrypt_data", de.doDataEncrypt(Util.HexString2Bytes(key), Util.HexString2Bytes(data)));
		
		return ht;
	}
}
