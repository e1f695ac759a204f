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
 * Reads the machine and card numbers from one file and the taxpayer number from another. It
 * derives keys from them, then writes a space-padded name with a MAC. Status words are only
 * printed.
 */
public class test3 {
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
				// One 255-byte buffer is reused; setLength(0) before each append keeps earlier
				// command bytes out.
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
				
				byte[] command02=Util.HexString2Bytes("00A40400055449443031");	
				capdu.setLength(0);
				capdu.append(command02);
				System.out.println(HexString.hexify(command02));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
				
				byte[] command03=Util.HexString2Bytes("00A4000002EF06");
				capdu.setLength(0);
				capdu.append(command03);
				System.out.println(HexString.hexify(command03));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
				
				
				// READ RECORD of record 1 asks for Le 0x12 = 18 bytes, which is 36 hex characters.
				// Bytes 0 to 7 and 8 to 15 are taken below.
				byte[] command16=Util.HexString2Bytes("00B2010412");
				capdu.setLength(0);
				capdu.append(command16);
				System.out.println(HexString.hexify(command16));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
				System.out.println("result====="+HexString.hexify (rapdu.data()));
				String ef06 = Util.toHexString(rapdu.data());
				String machine_no = ef06.substring(0,16);
				System.out.println("税控收款机机器编号："+machine_no);
				String skkh = ef06.substring(16,32);
				System.out.println("税控卡编号: "+skkh);
				
				byte[] command04=Util.HexString2Bytes("00A4000002EF02");
				capdu.setLength(0);
				capdu.append(command04);
				System.out.println(HexString.hexify(command04));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
				
				// Le 0x0A = 10 bytes gives 20 hex characters, so substring(4, 20) runs to the end:
				// bytes 2 to 9. A shorter reply throws.
				byte[] command05=Util.HexString2Bytes("00B000000A");
				capdu.setLength(0);
				capdu.append(command05);
				System.out.println(HexString.hexify(command05));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.sw1())+HexString.hexify (rapdu.sw2()));
				String ef02 = Util.toHexString(rapdu.data());
				System.out.println(ef02);
				String taxpayerno = ef02.substring(4, 20);
				System.out.println("纳税人编码: "+taxpayerno);
										
				// Keys are derived before GET CHALLENGE so that no command comes between the
				// challenge and the update that uses it.
				HashMap servletHm = deduceKey(taxpayerno, skkh, 10);
				String damk=new String((byte[])servletHm.get("user_card_key"));
				System.out.println("damk : "+damk);
				
				servletHm = deduceKey(taxpayerno, skkh, 20);
				String level2key=new String((byte[])servletHm.get("fiscal_card_key"));
				System.out.println("level2key : "+level2key);
				
				// The machine number with the card number gives a separate key under keytype 10.
				servletHm = deduceKey(machine_no, skkh, 10);
				String fiscalkey=new String((byte[])servletHm.get("user_card_key"));
				System.out.println("fiscalkey : "+fiscalkey);
				byte[] command32 = new byte[5];
				// GET CHALLENGE: request 4 random bytes from the card
				command32[0] = (byte) 0x00;
				command32[1] = (byte) 0x84;
				command32[2] = (byte) 0x00;
				command32[3] = (byte) 0x00;
				command32[4] = (byte) 0x04;

				capdu.setLength(0);
				capdu.append(command32);
	
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result====="+HexString.hexify (rapdu.data()));
				// Lc 0x2C = 44 bytes: 40 name bytes plus 4 MAC bytes, with no extra field
				// appended. The offset is P2 0x15 = 21.
				String update="04D600152C";
				// pad the name with spaces to 40 bytes, or cut it to 40
				int length = newname.getBytes().length;
				if (length < 40) {
					for (int ii = 0; ii < 40 - length; ii++) {
						newname = newname + " ";
					}
				}
				String comm = update + Util.toHexString(newname.getBytes()).substring(0, 80);
				// The MAC key here is damk, derived from the taxpayer number with keytype 10. It
				// is decoded from hex inside doMac.
				String mac = Util.toHexString((byte[])doMac(rapdu.data(),damk,comm).get("mac"));
				byte[] command116=Util.HexString2Bytes(comm+mac);
				capdu.setLength(0);
				capdu.append(command116);
				System.out.println(HexString.hexify(command116));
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
	 * Only keytype 10 or 20 stores a key. Any other value returns an empty map, and the caller's
	 * lookup then yields null.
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
