/*
 * Derives keys with DeduceKey from fixed sample identifiers and prints each as text. It then
 * computes a MAC with GetMac over a command string built from an invoice code and a start and end
 * number. Each helper wraps its call's result in a one-entry HashMap, keyed by which operation
 * ran.
 */
package com.fentara.util;

import com.fentara.encrypt.DataEncrypt;
import com.fentara.mac.GetMac;
import com.fentara.subkeydeduce.DeduceKey;

import java.util.HashMap;

public class Test1 {
	public static void main(String args[]){
		HashMap servletHm;
		
		String taxpayerno = "333333333333333333";
		System.out.println("taxpayerno = "+taxpayerno);
		String fcardno = "9900000000000003";
		System.out.println("fcardno = "+fcardno);
		String machineno = "6666666666666666";
		System.out.println("machineno = "+machineno);
		
		servletHm = deduceKey(taxpayerno, fcardno, 10);
		String damk = new String((byte[])servletHm.get("user_card_key"));
		System.out.println("damk : "+damk);
			
		servletHm = deduceKey(taxpayerno, fcardno, 20);
		String level2key = new String((byte[])servletHm.get("fiscal_card_key"));
		System.out.println("level2key : "+level2key);

		servletHm = deduceKey(machineno, fcardno, 10);
		String fiscalkey = new String((byte[])servletHm.get("user_card_key"));		
		System.out.println("fiscalkey : "+fiscalkey);

		String invoiceNO = "11111111111111111111";						//发票代码
		String startNO = "00011879";													//开始号码
		String endNO = "00011940";														//结束号码
		String p2 = "C0F7000016"+invoiceNO+startNO+endNO;

		byte[] random = new byte[4];														//随机码
		
		Util.toHexString((byte[])doMac(random,level2key,p2).get("mac"));

	}

    /**
     * Only keytype 10 or 20 stores anything, under "user_card_key" or "fiscal_card_key"
     * respectively. Any other value returns an empty map, and a caller reading the other key gets
     * null.
     */
    private static HashMap deduceKey(String user_code, String fiscal_card_no, int keytype)
    {
        DeduceKey dk=DeduceKey.getInstance();
        HashMap hm = new HashMap();
        if(keytype==10)
            hm.put("user_card_key", dk.doDeduce(user_code, fiscal_card_no, 10));
        if(keytype==20)
            hm.put("fiscal_card_key", dk.doDeduce(user_code, fiscal_card_no, 20));
        return hm;
    }
    
    /**
     * Both key and data are hex text converted to bytes before the MAC call, and the result is
     * stored under "mac".
     */
    private static HashMap doMac(byte[] random,String key,String data){
    	
        GetMac gm = GetMac.getInstance();
        
        HashMap ht = new HashMap();
        ht.put("mac",gm.doGetMAC(random, Util.HexString2Bytes(key), Util.HexString2Bytes(data)));
        
        return  ht;
    }
    
    /**
     * Follows doMac's pattern, with the result stored under "encrypt_data".
     */
    private static HashMap doEncrypt(String key,String data){
    	
        DataEncrypt de = DataEncrypt.getInstance();
        
        HashMap ht = new HashMap();
        ht.put("encrypt_data",de.doDataEncrypt(Util.HexString2Bytes(key), Util.HexString2Bytes(data)));
        
        return  ht;
    }
}
