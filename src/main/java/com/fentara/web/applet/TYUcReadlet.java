/*
 * Reads a fiscal smart card through OpenCard, decodes its files into nested maps and posts them to
 * a servlet as one serialized Java object. The page calls read(), which gets raw hex text for each
 * file from readUserCard, slices it at fixed character offsets, derives keys with deduceKey and
 * decrypts part of EF01 with doDecrypt. readUserCard opens its own OpenCard session and shuts it
 * down in a finally block. It sends one reused CommandAPDU per step: select the application, two
 * status-checked authentication commands, then select-and-read for each file. The only state kept
 * between calls is serverUrl, which init sets and read needs to reach the server.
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

import org.bouncycastle.util.encoders.Hex;

/**
 * Holds no card data between calls: each read() starts a fresh OpenCard session and builds a new
 * result map.
 */
public class TYUcReadlet extends Applet {
	/**
	 * Base address of the server, set by init from the applet parameter serverUrl. If the
	 * parameter is absent, getParameter gives null and read() builds "null/ReadUserCardServlet",
	 * which new URL rejects with MalformedURLException, so read() returns 0.
	 */
	private String serverUrl = "";

	/**
	 * Constructor of the object.
	 */
	public TYUcReadlet() throws HeadlessException {
		super();
	}

	/**
	 * Destruction of the applet.
	 */
	public void destroy() {
	}

	/**
	 * Returns information about this applet.
	 */
	public String getAppletInfo() {
		return "This is my default applet created by Eclipse";
	}

	/**
	 * Initialization of the applet. This method is called when the applet is
	 * initialized. It sets up the initial environment.
	 */
	public void init() {
		serverUrl = this.getParameter("serverUrl");
		SetEnvironment se = new SetEnvironment();
		// A false result from SetEnv only shows a message dialog; init still returns normally, and
		// read() can still be called afterwards.
		if(!se.SetEnv()){
			JOptionPane.showMessageDialog(null, "系统运行环境错误","设置系统运行环境",JOptionPane.INFORMATION_MESSAGE,null);
		}
	}

	/**
	 * Start method called after init method The applet is started or restarted
	 * from a web page that embeds the applet.
	 */
	public void start() {
	}

	/**
	 * Stop method The start method is called after the stop method when the
	 * applet is re-entered on the web page in a session.
	 */
	public void stop() {
	}
	/**
	 * Returns 1 when the card data was read and posted to the server, 0 when no card data was read
	 * or the post failed.
	 */
	public int read()
	{
		// readUserCard returns null on a missing card, a refused authentication or an OpenCard
		// failure. Once its try block completes, the map holds all seven keys EF01 to EF06 and
		// FF0B.
		HashMap hm=readUserCard();
		
		System.out.println("tmp = "+hm);
		if(hm ==null || hm.isEmpty()){
			return 0;
		}
		// cardinfo is what gets serialized: each file name maps to a map of named fields or a list
		// of such maps. Every value put into it is a String, Integer, Long, HashMap or ArrayList,
		// all of which ObjectOutputStream can write.
		HashMap cardinfo=new HashMap();
		HashMap tmphash=null;
		
		String EF06=(String) hm.get("EF06");
		// EF06 is hex text: characters 0 to 16 give JQBH and 16 to 32 give SKKH, so the string
		// must hold at least 32 characters. readUserCard uses whatever follows position 32 as a
		// file id.
		String JQBH = EF06.substring(0,16);
		System.out.println("税控收款机机器编号："+JQBH);
		String SKKH = EF06.substring(16,32);
		System.out.println("税控卡编号: "+SKKH);
		HashMap ef06=new HashMap();
		ef06.put("JQBH", JQBH);
		ef06.put("SKKH", SKKH);
		cardinfo.put("EF06", ef06);
		
		// EF02 is cut at fixed offsets: two two-character fields, 16 characters of NSRWJDM, two
		// 8-character fields, then three two-character fields. Everything from 42 on is turned
		// back into bytes and decoded with the platform default charset. trim also strips NUL
		// padding, since it removes every character up to U+0020.
		String EF02=(String) hm.get("EF02");
		tmphash=new HashMap();
		System.out.println("卡类型标志： "+EF02.substring(0,2));
		tmphash.put("JQLX", EF02.substring(0,2));
		System.out.println("税控收款机数量： "+EF02.substring(2,4));
		tmphash.put("JQSL", EF02.substring(2,4));
		// Kept in a local because deduceKey needs it as well as the EF02 map.
		String NSRWJDM = EF02.substring(4,20);
		System.out.println("纳税人编码： "+NSRWJDM);
		tmphash.put("NSRWJDM", NSRWJDM);
		System.out.println("应用启用日期： "+EF02.substring(20,28));
		tmphash.put("QYRQ", EF02.substring(20,28));
		System.out.println("应用有效日期： "+EF02.substring(28,36));
		tmphash.put("YXRQ", EF02.substring(28,36));
		System.out.println("应用类型标识: "+EF02.substring(36,38));
		tmphash.put("LXBS", EF02.substring(36,38));
		System.out.println("应用版本: "+EF02.substring(38,40));
		tmphash.put("YYBB", EF02.substring(38, 40));
		System.out.println("发卡方自定义FCI数据: "+EF02.substring(40,42));
		tmphash.put("FCI", EF02.substring(40,42));
		System.out.println("纳税人单位名称: "+new String(Util.HexString2Bytes(EF02.substring(42))));
		tmphash.put("NSRMC", new String(Util.HexString2Bytes(EF02.substring(42))).trim());
		cardinfo.put("EF02", tmphash);
		
		// Three keys are derived: keytype 10 and keytype 20 from NSRWJDM and SKKH, then keytype 10
		// from JQBH and SKKH. Each call returns a map holding only the entry for its keytype, so
		// each get must use the matching name. The byte arrays become Strings with the default
		// charset.
		HashMap servletHm = deduceKey(NSRWJDM,SKKH,10);
		String damk = (new String((byte[])servletHm.get("user_card_key")));
		servletHm=deduceKey(NSRWJDM,SKKH,20);
		String level2key = (new String((byte[])servletHm.get("fiscal_card_key")));
		servletHm=deduceKey(JQBH,SKKH, 10 );
		String fiscalkey =(new String((byte[])servletHm.get("user_card_key"))); 
		
		String EF01=(String) hm.get("EF01");
		System.out.println("税控卡编号： "+EF01.substring(0, 16));
		tmphash=new HashMap();
		tmphash.put("SKKH", EF01.substring(0, 16));
		tmphash.put("BSF", EF01.substring(16, 18));
		// Characters 18 to 66 are 48 hex characters, 24 bytes of ciphertext; the rest of EF01 from
		// 66 on is only printed.
		String data = EF01.substring(18, 66);
		System.out.println("税控数据密文： "+data);
		System.out.println("MAC2： "+EF01.substring(66));
		// level2key is treated as hex text. Util.HexString2Bytes turns it into bytes, Hex.encode
		// writes those bytes back as lowercase hex, and doDecrypt calls Util.HexString2Bytes
		// again. The decrypter therefore gets the bytes Util.HexString2Bytes makes from level2key.
		// The ciphertext takes the same round trip.
		String decrypt_key = new String(Hex.encode(Util.HexString2Bytes(level2key)));
		String decrypt_data =new String(Hex.encode(Util.HexString2Bytes(data)));
		HashMap decryptmap =doDecrypt(decrypt_key,decrypt_data);
		byte[] dedata =(byte[])decryptmap.get("decrypt_data");
		String dedataStr =Util.toHexString(dedata);
		System.out.println(dedataStr);
		// Offsets are into the hex form of the plaintext: characters 0 to 2 are skipped and 2 to
		// 10 give KPJZRQ as text. Three 8-character amounts follow, parsed base 16 as Long, so
		// "000186A0" becomes 100000. MXSBBZ is the single character at 46, not a full byte.
		System.out.println("开票截止日期: "+dedataStr.substring(2,10));
		tmphash.put("KPJZRQ", dedataStr.substring(2,10));
		System.out.println("单张发票开票金额限额: "+Long.valueOf(dedataStr.substring(10,18),16));
		tmphash.put("DZLJJE", Long.valueOf(dedataStr.substring(10,18),16));
		System.out.println("发票累计金额限额: "+Long.valueOf(dedataStr.substring(18,26),16));
		tmphash.put("YKPLJJE", Long.valueOf(dedataStr.substring(18,26),16));
		System.out.println("退票累计金额限额: "+Long.valueOf(dedataStr.substring(26,34),16));
		tmphash.put("YTPLJJE", Long.valueOf(dedataStr.substring(26,34),16));
		System.out.println("税种税目索引号: "+dedataStr.substring(34,46));
		tmphash.put("SZSMINDE", dedataStr.substring(34,46));
		System.out.println("明细申报标志: "+dedataStr.substring(46,47));
		tmphash.put("MXSBBZ", dedataStr.substring(46,47));
		
		cardinfo.put("EF01", tmphash);
		
		// EF05 is the list of 10 record strings read from the card. Each is cut into a
		// 20-character FPDM and three base-16 numbers, so a QSH of "00000064" becomes 100. Unlike
		// EF03 and FF0B, no all-zero record is skipped here, so every record yields an entry.
		ArrayList al05=(ArrayList) hm.get("EF05");
		Iterator it=al05.iterator();
			ArrayList al=new ArrayList();
			while(it.hasNext()){
				HashMap tmpfp=new HashMap();
				String fp=(String) it.next();
				System.out.println("发票代码: "+fp.substring(0,20));
				tmpfp.put("FPDM", fp.substring(0,20));
				System.out.println("发票起始号: "+Integer.valueOf(fp.substring(20,28),16));
				tmpfp.put("QSH", Integer.valueOf(fp.substring(20,28),16));
				System.out.println("发票终止号: "+Integer.valueOf(fp.substring(28,36),16));
				tmpfp.put("JZH", Integer.valueOf(fp.substring(28,36),16));
				System.out.println("发票卷数: "+Integer.valueOf(fp.substring(36,40),16));
				tmpfp.put("JS", Integer.valueOf(fp.substring(36,40),16));
				al.add(tmpfp);			
			}
		cardinfo.put("EF05", al);
		
		// EF03 holds the 20 records exactly as read; all-zero records are skipped here, so szsmal
		// can be shorter than 20 or empty.
		ArrayList al03=(ArrayList)hm.get("EF03");		
			it=al03.iterator();
			ArrayList szsmal=new ArrayList();
			while(it.hasNext()){
				HashMap tmpszsm=new HashMap();
				String szsm=(String) it.next();
				if(!("0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".equals(szsm))){
					System.out.println(szsmal);
					System.out.println("税种税目索引号: "+szsm.substring(0,2));
					tmpszsm.put("SZSMINDEX", szsm.substring(0,2));
					System.out.println("经营税种项目代码: "+szsm.substring(2,10));
					tmpszsm.put("SZSMDM", szsm.substring(2,10));
					// SL is 4 hex characters, so at most 65535. The two 40-character name fields
					// are 20 bytes each, decoded with the default charset and trimmed of padding.
					System.out.println("税率: "+Integer.valueOf(szsm.substring(10,14),16));
					tmpszsm.put("SL", Integer.valueOf(szsm.substring(10,14),16));
					System.out.println("经营项目中文名称: "+(new String(Util.HexString2Bytes(szsm.substring(14,54)))).trim());
					tmpszsm.put("ZWMC", (new String(Util.HexString2Bytes(szsm.substring(14,54)))).trim());
					System.out.println("经营项目英文名称: "+(new String(Util.HexString2Bytes(szsm.substring(54,94)))).trim());
					tmpszsm.put("EWMC", (new String(Util.HexString2Bytes(szsm.substring(54,94)))).trim());
					szsmal.add(tmpszsm);
				}
			}
			cardinfo.put("EF03",szsmal);
			//解析EF04
				String stref04 = (String)hm.get("EF04");
				// Only a leading "01" means the record is filled. Any other flag stores an empty
				// map under EF04, so the key is sent either way. With flag 01 the string must
				// reach at least 440 characters, because the last substring runs up to 440.
				String flag = stref04.substring(0, 2);				
				tmphash=new HashMap();
				if("01".equals(flag)){//flag为01时有记录
					// 获取税控卡号
					String fiscalno = stref04.substring(2, 18);
					// 获取卡开始使用日期
					String startdate = stref04.substring(18, 26);
					// 获取卡结束使用日期
					String enddate = stref04.substring(26, 34);
					// 获取正常发票数量总计								
					String normalcnt = Integer.toString(Integer.parseInt(stref04
							.substring(34, 42), 16), 10);
					// 获取退票数量总计
					String backcnt = Integer.toString(Integer.parseInt(stref04
							.substring(42, 46), 16), 10);
					// 获取发票作废数量总计
					String deposecnt  = Integer.toString(Integer.parseInt(stref04
							.substring(46, 50), 16), 10);
					// 获取一次性上次发票份数
					String index1 = Integer.toString(Integer.parseInt(stref04
							.substring(50, 52), 16), 10);
					// 获取一次性上次退票份数
					String index2  = Integer.toString(Integer.parseInt(stref04
							.substring(52, 54), 16), 10);
					// 获取一次性上次发票作废份数
					String index3  = Integer.toString(Integer.parseInt(stref04
							.substring(54, 56), 16), 10);
					// 获取分次上次发票份数
					String index4  = Integer.toString(Integer.parseInt(stref04
							.substring(56, 58), 16), 10);
					// 获取分次退票份数
					String index5 = Integer.toString(Integer.parseInt(stref04
							.substring(58, 60), 16), 10);
					// 获取分次发票作废份数
					String index6  = Integer.toString(Integer.parseInt(stref04
							.substring(60, 62), 16), 10);
					// 获取卡内各税种正常发票金额总计
					String normalsum1 = Long.toString(Long.parseLong(stref04
							.substring(62, 70), 16), 10);

					// Each amount is 8 hex characters parsed as Long, which holds every such value
					// up to 4294967295. Unlike the other files, EF04 keeps counts and amounts as
					// decimal Strings, so "000003E8" is stored as "1000".
					String normalsum2 = Long.toString(Long.parseLong(stref04
							.substring(70, 78), 16), 10);
					String normalsum3 = Long.toString(Long.parseLong(stref04
							.substring(78, 86), 16), 10);
					String normalsum4 = Long.toString(Long.parseLong(stref04
							.substring(86, 94), 16), 10);
					String normalsum5 = Long.toString(Long.parseLong(stref04
							.substring(94, 102), 16), 10);
					String normalsum6 = Long.toString(Long.parseLong(stref04
							.substring(102, 110), 16), 10);
					// 获取卡内各税种退票金额总计
					String backsum1 = Long.toString(Long.parseLong(stref04
							.substring(110, 118), 16), 10);
					String backsum2 = Long.toString(Long.parseLong(stref04
							.substring(118, 126), 16), 10);
					String backsum3 = Long.toString(Long.parseLong(stref04
							.substring(126, 134), 16), 10);
					String backsum4 =Long.toString(Long.parseLong(stref04
							.substring(134, 142), 16), 10);
					String backsum5 = Long.toString(Long.parseLong(stref04
							.substring(142, 150), 16), 10);
					String backsum6 = Long.toString(Long.parseLong(stref04
							.substring(150, 158), 16), 10);
					// 获取卡内正常发票总金额
					String normalsum =Long.toString(Long.parseLong(stref04
							.substring(158, 166), 16), 10);
		
					// 获取卡内退票总金额
					String backsum = Long.toString(Long.parseLong(stref04
							.substring(166, 174), 16), 10);
				
					// 获取卡片状态
					String state = stref04.substring(174, 176);
					// 获取mac
					String mac =  stref04.substring(176, 184);
					System.out.println("mac===========" + mac);
					String data1 = stref04.substring(184, 440);
					
					// The six per-tax amounts go in as normalsum1 to normalsum6 and backsum1 to
					// backsum6, in the order they sit on the card. state and mac are copied as raw
					// hex.
					tmphash.put("fiscalno", fiscalno);
					tmphash.put("startdate", startdate);
					tmphash.put("enddate", enddate);
					tmphash.put("normalcnt", normalcnt);
					tmphash.put("backcnt", backcnt);
					tmphash.put("deposecnt", deposecnt);
					tmphash.put("index1", index1);
					tmphash.put("index2", index2);
					tmphash.put("index3", index3);
					tmphash.put("index4", index4);
					tmphash.put("index5", index5);
					tmphash.put("index6", index6);
					tmphash.put("normalsum1", normalsum1);
					tmphash.put("normalsum2", normalsum2);
					tmphash.put("normalsum3", normalsum3);
					tmphash.put("normalsum4", normalsum4);
					tmphash.put("normalsum5", normalsum5);
					tmphash.put("normalsum6", normalsum6);
					tmphash.put("backsum1", backsum1);
					tmphash.put("backsum2", backsum2);
					tmphash.put("backsum3", backsum3);
					tmphash.put("backsum4", backsum4);
					tmphash.put("backsum5", backsum5);
					tmphash.put("backsum6", backsum6);
					tmphash.put("normalsum", normalsum);
					tmphash.put("backsum", backsum);
					tmphash.put("state", state);
					tmphash.put("mac", mac);
				}
				cardinfo.put("EF04", tmphash);
				
				// FF0B was already filtered in readUserCard, so the all-zero check here repeats
				// it. Each kept record gives FPDM, two Integer numbers, three one-byte counts of 0
				// to 255, two Long amounts and two 8-character time fields kept as text.
				ArrayList ff=(ArrayList)hm.get("FF0B");
				ArrayList ff0b=new ArrayList();
				it=ff.iterator();
				while(it.hasNext()){
						HashMap tmpff0b=new HashMap();
						String strff=(String) it.next();
						System.out.println("strff : "+strff);
						if(!("00000000000000000000000000000000000000000000000000000000000000000000000000".equals(strff))){
							System.out.println(strff);
							System.out.println("发票代码: "+strff.substring(0,20));
							tmpff0b.put("FPDM", strff.substring(0,20));
							System.out.println("发票起始号: "+strff.substring(20,28));
							tmpff0b.put("FPQSH", Integer.valueOf(strff.substring(20,28),16));
							System.out.println("发票截止号: "+strff.substring(28,36));
							tmpff0b.put("FPJZH", Integer.valueOf(strff.substring(28,36),16));
							System.out.println("正常发票份数: "+strff.substring(36,38));
							tmpff0b.put("ZCPFS", Integer.parseInt(strff.substring(36,38),16));
							System.out.println("退票份数: "+strff.substring(38,40));
							tmpff0b.put("TPFS", Integer.parseInt(strff.substring(38,40),16));
							System.out.println("废票份数: "+strff.substring(40,42));
							tmpff0b.put("FPFS", Integer.parseInt(strff.substring(40,42),16));
							System.out.println("正常票总金额: "+Long.valueOf(strff.substring(42,50),16));
							tmpff0b.put("ZCPZJE", Long.valueOf(strff.substring(42,50),16));
							System.out.println("退票总金额: "+Long.valueOf(strff.substring(50,58),16));
							tmpff0b.put("TPZJE", Long.valueOf(strff.substring(50,58),16));
							System.out.println("开票开始时间: "+strff.substring(58,66));
							tmpff0b.put("KPKSSJ", strff.substring(58,66));
							System.out.println("开票结束时间: "+strff.substring(66,74));
							tmpff0b.put("KPJSSJ", strff.substring(66,74));
							ff0b.add(tmpff0b);
						}
					
				}
				cardinfo.put("FF0B", ff0b);
				URL urlServlet;
				URLConnection con;
				try {
					// serverUrl is joined as plain text, so a base ending in a slash gives a
					// double slash, and one without a slash gets one added here.
					String url = serverUrl +"/ReadUserCardServlet";
					System.out.println(url);
					urlServlet = new URL(url);
					
				con = urlServlet.openConnection();
				con.setUseCaches(true);
				// setDoOutput(true) must be set before getOutputStream is called. The body is the
				// Java serialization of cardinfo, matching the declared content type.
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestProperty("Content-Type","application/x-java-serialized-object");
				ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());
				oos.writeObject(cardinfo);
				oos.flush();
				oos.close();
				// For an http URL, the request is completed and its status read when the input
				// stream is opened; an error status raises IOException, which the catch turns into
				// 0. The response body is read to its end and discarded, so its content never
				// affects the result.
				InputStream instr = con.getInputStream();
				byte[] responseBuf = new byte[1024];
				while (instr.read(responseBuf) != -1) {
				}
				instr.close();	
				} catch (MalformedURLException e) {
					// Both failures print the trace and report 0; nothing is retried, and cardinfo
					// is dropped with the method's locals.
					e.printStackTrace();
					return 0;
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				} 
			// 1 means only that the object was written and the response read without an exception.
			return 1;
	}
	/**
	 * Returns null when no card is inserted before the timeout or an OpenCard call fails.
	 */
	private HashMap readUserCard() { 
		 // Raw results keyed by file name: EF01, EF02, EF04 and EF06 map to one hex String, while
		 // EF03, EF05 and FF0B map to an ArrayList of hex Strings.
		 HashMap hm = new HashMap();
		SmartCard sc = null; 
		PassThruCardService ptcs = null; //Smart Card process
		CardRequest cr = null; //Smart Card process
		CommandAPDU capdu = null; //Smart Card process
		ResponseAPDU rapdu = null; //Smart Card process
		try { 
			// cr was set to null just above, so this branch runs on every call: it starts the
			// OpenCard service and builds a request for any card served by PassThruCardService.
			if (cr == null) { //  Create a transaction card
				SmartCard.start(); //Access to the smart card service
				cr = new CardRequest(CardRequest.ANYCARD, null, PassThruCardService.class);
				cr.setTimeout(5);
			}
			// waitForCard blocks until a card matching the request appears or the timeout of 5
			// passes, and returns null in the latter case.
			sc = SmartCard.waitForCard(cr); 
			
			System.out.println("SmartCard is Start!");
			if (sc == null)  {//Positioning card terminal failure
				 System.out.println("卡未插入读卡器");
				 return null;
			}
		
			// One CommandAPDU with a 255-byte buffer is reused for every command. setLength(0)
			// before each append empties it; without that, each command would be appended after
			// the previous one.
			capdu = new CommandAPDU(255); //Startup Instruction transceiver
			ptcs = (PassThruCardService) sc.getCardService(PassThruCardService.class, true); //通过卡服务对象获得卡片通信接口
			String COMMAND01="00A40000022F02";
			//SELECT FCI
			byte[]command02=Util.HexString2Bytes(COMMAND01);
			capdu.setLength(0);
			capdu.append(command02);
			System.out.println(HexString.hexify(command02));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));	
			//EXTERNAL AUTHENTICATE
			String EXTERNAL_AUTHENTICATE="0020000004" + Util.setting("pin");
			// The value appended here is the hex text from Util.setting("pin"). Only this command
			// and the next are checked for status 9000; every other command's status is only
			// printed, and its data is used as returned.
			byte[]command03=Util.HexString2Bytes(EXTERNAL_AUTHENTICATE);
			capdu.setLength(0);
			capdu.append(command03);
			System.out.println(HexString.hexify(command03));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));	
			// a refused PIN or password: no card data
			if (rapdu.sw1() != (byte) 0x90 || rapdu.sw2() != 0x00) {
				return null;
			}
			//INTERNAL AUTHENTICATE
			String INTERNAL_AUTHENTICATE="0020000108" + Util.setting("key");
			byte[]command04=Util.HexString2Bytes(INTERNAL_AUTHENTICATE);
			capdu.setLength(0);
			capdu.append(command04);
			System.out.println(HexString.hexify(command04));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			// a refused PIN or password: no card data
			if (rapdu.sw1() != (byte) 0x90 || rapdu.sw2() != 0x00) {
				return null;
			}
			
			// 读取EF01
			String COMMAND05="00A4000002EF01";
			//SELECT File
			byte[]command05=Util.HexString2Bytes(COMMAND05);
			capdu.setLength(0);
			capdu.append(command05);
			System.out.println(HexString.hexify(command05));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			
			String COMMAND06="00B2010425";
			byte[]command06=Util.HexString2Bytes(COMMAND06);
			capdu.setLength(0);
			capdu.append(command06);
			System.out.println(HexString.hexify(command06));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			// data() holds the response without the status word. It is stored as text from
			// Util.toHexString, which read() later slices at fixed character offsets.
			byte[] data=rapdu.data();			
			System.out.println("result====="+HexString.hexify(data));	
			hm.put("EF01", Util.toHexString(data));
			
			//读取EF02
			String COMMAND07="00A4000002EF02";
			//SELECT File
			byte[]command07=Util.HexString2Bytes(COMMAND07);
			capdu.setLength(0);
			capdu.append(command07);
			System.out.println(HexString.hexify(command07));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			
			String COMMAND08="00B000003D";
			byte[]command08=Util.HexString2Bytes(COMMAND08);
			capdu.setLength(0);
			capdu.append(command08);
			System.out.println(HexString.hexify(command08));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			byte[] data2=rapdu.data();			
			System.out.println("result====="+HexString.hexify(data2));
			hm.put("EF02", Util.toHexString(data2));
			// num counts records from 1. Integer.toHexString gives lowercase hex without padding,
			// so the leading zero keeps the record number at two characters: num 10 gives "a",
			// padded to "0a", and the command becomes "00B20a042F".
			int num=0;
			ArrayList al=new ArrayList();
			// EF03 is selected again before each of the 20 reads. Every response, including
			// all-zero ones, is kept here, and read() filters them.
			for(int i=0;i<20;i++){
				String COMMAND09="00A4000002EF03";
				byte[]command09=Util.HexString2Bytes(COMMAND09);
				capdu.setLength(0);
				capdu.append(command09);
				System.out.println(HexString.hexify(command09));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));		

				num++;
				String index=Integer.toHexString(num);
				if(index.length()<2){
					index="0"+index;
				}
				String COMMAND10="00B2"+index+"042F";
				byte[]command10=Util.HexString2Bytes(COMMAND10);
				capdu.setLength(0);
				capdu.append(command10);
				System.out.println(HexString.hexify(command10));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				System.out.println("result====="+HexString.hexify(rapdu.data()));
				System.out.println("EF03+++++++++++++++++++++++++"+Util.toHexString(rapdu.data()));
				al.add(Util.toHexString(rapdu.data()));
			}
			hm.put("EF03", al);
	
			String COMMAND89="00A4000002EF04";
			byte[]command89=Util.HexString2Bytes(COMMAND89);
			capdu.setLength(0);
			capdu.append(command89);
			System.out.println(HexString.hexify(command89));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			
			String COMMAND99="00B20104DC";
			byte[]command99=Util.HexString2Bytes(COMMAND99);
			capdu.setLength(0);
			capdu.append(command99);
			System.out.println(HexString.hexify(command99));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			System.out.println("result====="+HexString.hexify(rapdu.data()));
			hm.put("EF04", Util.toHexString(rapdu.data()));
			
			String COMMAND10="00A4000002EF05";
			byte[]command10=Util.HexString2Bytes(COMMAND10);
			capdu.setLength(0);
			capdu.append(command10);
			System.out.println(HexString.hexify(command10));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			
			ArrayList all=new ArrayList();
			// Records 1 to 10 of EF05 are read by number after a single selection of EF05; i+1 is
			// padded the same way, so i 9 gives "0a".
			for(int i=0;i<10;i++){
				String index=Integer.toHexString(i+1);
				System.out.println("index = "+index);
				if(index.length()<2){
					index="0"+index;
				}
				String COMMAND11="00B2"+index+"0414";
				byte []command11=Util.HexString2Bytes(COMMAND11);
				capdu.setLength(0);
				capdu.append(command11);
				System.out.println(HexString.hexify(command11));
				rapdu=ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
				System.out.println("result====="+HexString.hexify(rapdu.data()));
				all.add(Util.toHexString(rapdu.data()));

			}
			hm.put("EF05", all);
			
			String COMMAND11="00A4000002EF06";
			byte[]command11=Util.HexString2Bytes(COMMAND11);
			capdu.setLength(0);
			capdu.append(command11);
			System.out.println(HexString.hexify(command11));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			
			String COMMAND12="00B2010412";
			byte[]command12=Util.HexString2Bytes(COMMAND12);
			capdu.setLength(0);
			capdu.append(command12);
			System.out.println(HexString.hexify(command12));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
			System.out.println("result====="+HexString.hexify(rapdu.data()));
			String d6=Util.toHexString(rapdu.data());
			hm.put("EF06", d6);
			// select the file whose id is stored in EF06
			String COMMAND13="00A4000002"+d6.substring(32);
			// JQBH and SKKH take characters 0 to 32 of d6, so only what follows goes into this
			// SELECT.
			byte[]command13=Util.HexString2Bytes(COMMAND13);
			capdu.setLength(0);
			capdu.append(command13);
			System.out.println(HexString.hexify(command13));
			rapdu = ptcs.sendCommandAPDU(capdu);
			System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));			
			ArrayList allff=new ArrayList();
			// bb runs from 1 to 200 across the 200 reads. From 16 on it already has two hex
			// digits, so 16 gives "10" and 200 gives "c8" without padding.
			int bb=1;
			for(int i=0;i<200;i++){
				String index=Integer.toHexString(bb);
				if(index.length()<2){
					index="0"+index;
				}
				bb++;
				String COMMAND14="00B2"+index+"0425";
				byte[]command14=Util.HexString2Bytes(COMMAND14);
				capdu.setLength(0);
				capdu.append(command14);
				System.out.println(HexString.hexify(command14));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));	
				String tmp=Util.toHexString(rapdu.data());
				System.out.println("FF0B "+index+": "+tmp);
				// All-zero records are dropped here, so allff holds only filled records, in record
				// order.
				if(!("00000000000000000000000000000000000000000000000000000000000000000000000000".equals(tmp))){
					System.out.println("result====="+HexString.hexify(rapdu.data()));
					allff.add(tmp);
				}
				
			}
			System.out.println(allff);
			hm.put("FF0B", allff);
			
		} catch (OpenCardException ex) { //Returns conversion errors 
			ex.printStackTrace();		
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			// shutdown runs on every path out of the try, including the null returns and caught
			// exceptions. A CardTerminalException from it is only printed, so the null or filled
			// map is still returned.
			try {
				SmartCard.shutdown();  //session cards need to close operations
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}		
		}	
		return hm;
	}	
	/**
	 * 
	 * @param user_code 发卡方代码或收款机编号
	 * @param fiscal_card_no 发卡卡号或税控卡号
	 * @param keytype 密钥类型  10 表示发卡方密钥 20表示初级税控卡密钥
	 */
	private static HashMap deduceKey(String user_code,String fiscal_card_no,int keytype){
		 // keytype picks both the derivation type passed to DeduceKey and the map entry name: 10
		 // fills user_card_key, 20 fills fiscal_card_key, and any other value returns an empty
		 // map.
		 DeduceKey dk =DeduceKey.getInstance();
		 HashMap hm= new HashMap();
		 if(keytype==10){
		 	hm.put("user_card_key", dk.doDeduce(user_code,fiscal_card_no,10));
		 }
		 if(keytype==20){
		 	hm.put("fiscal_card_key", dk.doDeduce(user_code,fiscal_card_no,20));
		 }
		 return hm;
	}
	/**
	 * 
	 * @param key 密钥
	 * @param data 数据
	 */
	private static HashMap doDecrypt(String key,String data){
		DataDecrypt de = DataDecrypt.getInstance();
		HashMap ht = new HashMap();
		// key and data arrive as hex text and are converted with Util.HexString2Bytes before
		// decryption. The result bytes are returned under decrypt_data, which read() turns back
		// into hex with Util.toHexString.
		ht.put("decrypt_data", de.doDataDecrypt(Util.HexString2Bytes(key), Util.HexString2Bytes(data)));
		return ht;
	}
}
