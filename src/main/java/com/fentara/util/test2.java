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
 * Selects three files in turn, reads the third, derives keys from fields in it, then writes a
 * space-padded name back into that file with a MAC. Status words are only printed.
 */
public class test2 {
	public static void main(String[] args){
		String newname="测试纳税户名称修改";
		updateCardInfo(newname);
	}
	public static void updateCardInfo(String newname){
		SmartCard sc = null;
		PassThruCardService ptcs = null;
		CardRequest cr = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;
		try{
			if(cr == null){			
				SmartCard.start();
			}
			cr = new CardRequest(CardRequest.ANYCARD,
					null,
					PassThruCardService.class);
			cr.setTimeout(5);		
			sc = SmartCard.waitForCard(cr);
			System.out.println("SmartCard is Start!");
			if(sc == null){
				System.out.println("卡未插入读卡器");
			}else{			
				// One 255-byte buffer is reused for every command; setLength(0) before each append
				// stops earlier bytes from being sent again.
				capdu=new CommandAPDU(255);
					
				// PassThru service for low-level card access
				ptcs = (PassThruCardService)sc
					.getCardService(PassThruCardService.class, true);
				byte[] command01=Util.HexString2Bytes("00A40000023F00");
				capdu.setLength(0);
				capdu.append(command01);
				System.out.println(HexString.hexify(command01));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
				
				byte[] command02=Util.HexString2Bytes("00A40000022F02");
				capdu.setLength(0);
				capdu.append(command02);
				System.out.println(HexString.hexify(command02));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
				
				byte[] command03=Util.HexString2Bytes("00A4000002EF02");
				capdu.setLength(0);
				capdu.append(command03);
				System.out.println(HexString.hexify(command03));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
				
				byte[] command05=Util.HexString2Bytes("00B0000065");
				capdu.setLength(0);
				capdu.append(command05);
				System.out.println(HexString.hexify(command05));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
				String ef02 = Util.toHexString(rapdu.data());
				System.out.println(ef02);
				// The hex string has two characters per byte, so 4..20 covers bytes 2 to 9 of the
				// data read.
				String fiscalcardno = ef02.substring(4, 20);
				System.out.println("税控卡编号: "+fiscalcardno);
				String machineno=ef02.substring(20, 36);
				System.out.println("税控收款机机器编号: "+machineno);
				String taxpayerno = ef02.substring(36, 52);
				// Hex 194..202 covers bytes 97 to 100, the last four of the 0x65 = 101 bytes
				// requested. A shorter reply throws here.
				String zgfj = ef02.substring(194, 202);
				System.out.println("主管分局代码: "+zgfj);
			
				byte[] command32 = new byte[5];
				// GET CHALLENGE: request 4 random bytes from the card
				command32[0] = (byte) 0x00;
				command32[1] = (byte) 0x84;
				command32[2] = (byte) 0x00;
				command32[3] = (byte) 0x00;
				command32[4] = (byte) 0x04;

				capdu.setLength(0);
				capdu.append(command32);

				// The update MAC uses this reply's data as its random, so no other command may be
				// sent between here and the update.
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.data()));
				
										
				HashMap servletHm = deduceKey(taxpayerno, fiscalcardno, 10);
				String damk=new String((byte[])servletHm.get("user_card_key"));
				System.out.println("damk : "+damk);
				
				servletHm = deduceKey(taxpayerno, fiscalcardno, 20);
				String level2key=new String((byte[])servletHm.get("fiscal_card_key"));
				System.out.println("level2key : "+level2key);
				
				servletHm = deduceKey(machineno, fiscalcardno, 10);
				String fiscalkey=new String((byte[])servletHm.get("user_card_key"));
				System.out.println("fiscalkey : "+fiscalkey);
			
				// Lc 0x30 = 48 bytes: 40 name bytes, 4 bytes from zgfj and 4 MAC bytes.
				String update = "04D6003930";
				// pad the name with spaces to 40 bytes, or cut it to 40
				int length = newname.getBytes().length;
				if (length < 40) {
					for (int ii = 0; ii < 40 - length; ii++) {
						newname = newname + " ";
					}
				}
				String comm = update + Util.toHexString(newname.getBytes()).substring(0, 80)+zgfj;
				String mac = Util.toHexString((byte[])doMac(rapdu.data(),level2key,comm).get("mac"));
				byte[] command16=Util.HexString2Bytes(comm+mac);
				capdu.setLength(0);
				capdu.append(command16);
				System.out.println(HexString.hexify(command16));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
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
			try {
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Only keytype 10 or 20 adds an entry. Any other value returns an empty map, and the callers'
	 * new String on the null lookup would then fail.
	 */
	private static HashMap deduceKey(String user_code, String fiscal_card_no,
			int keytype) {
		DeduceKey dk = DeduceKey.getInstance();
		HashMap hm = new HashMap();
		if (keytype == 10)
			hm.put("user_card_key",
					dk.doDeduce(user_code, fiscal_card_no, 10));
		if (keytype == 20)
			hm.put("fiscal_card_key", dk.doDeduce(user_code, fiscal_card_no,
					20));
		return hm;
	}
	
	/**
	 * The key and data are hex text decoded here. The random is the raw GET CHALLENGE reply.
	 */
	private static HashMap doMac(byte[] random,String key,String data){
		GetMac.getInstance();
		HashMap ht = new HashMap();
		ht.put("mac", GetMac.doGetMAC(random, Util.HexString2Bytes(key), Util.HexString2Bytes(data)));
		return ht;
	}
	
	private static HashMap doEncrypt(String key,String data){
		DataEncrypt de = DataEncrypt.getInstance();
		HashMap ht = new HashMap();
		ht.put("encrypt_data",
				de.doDataEncrypt(Util.HexString2Bytes(key), Util
						.HexString2Bytes(data)));
		return ht;
	}
}
