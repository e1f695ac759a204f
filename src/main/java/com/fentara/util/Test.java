/*
 * Decodes one invoice record held as a hex string and prints its fields. After dropping a 3-byte
 * prefix, it reads fixed-width fields by hex offset: numbers by base-16 parsing, amounts divided
 * by 100, and text by turning hex back into bytes. A one-byte item count then drives a loop over
 * 33-byte item entries.
 */
package com.fentara.util;

import java.text.DecimalFormat;

public class Test {
	public static void main(String args[]){
		
		String data = "AA01170081500101054A85D60021C0A02C47B51BD3BF7B3E00000000000000001430000000023232202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020202020C2BD2020202020202020013232202020202020202020202020202020202020000000010021C0A00021C0A00138";
        // Dropping 6 hex characters removes the first 3 bytes, so every offset below counts from
        // the byte after them.
        String sub_data = data.substring(6);
        System.out.println(sub_data);

        String kprq = sub_data.substring(0, 8);
        System.out.println(kprq);
        DecimalFormat format = new DecimalFormat("00");
        // The value is packed: year in bits 20 and up, month in bits 16 to 19, day in bits 11 to
        // 15. Each is padded to two digits, so 0x00815001 prints as 20080110.
        // Integer.valueOf throws NumberFormatException on eight hex characters at or above
        // 80000000, here and in the amount fields.
        int yy = Integer.valueOf(kprq, 16);
        // Traced for 00815001: yy / 2^20 is 8, the year. The remainder 0x15001 divided by 65536
        // gives month 1, and its remainder 0x5001 divided by 2048 gives day 10.
        int mm = yy % (1024 * 1024);
        int dd = mm % (1024 * 64);
        System.out.println("开票日期:20" + format.format(yy / (1024 * 1024))
                + format.format(mm / (1024 * 64)) + format.format(dd / 2048));

        System.out.println("开票类型:" + Integer.valueOf(sub_data.substring(8, 10), 16));

        System.out.println(sub_data.substring(10, 18));
        System.out.println("发票号: " + Long.valueOf(sub_data.substring(10, 18), 16));
        System.out.println(sub_data.substring(18, 26));
        // Amounts are stored in hundredths, so 000004D2 (1234) prints 12.34.
        System.out.println("合计总金额:" + (Integer.valueOf(sub_data.substring(18, 26), 16).intValue() / 100.0));
        
        DecimalFormat format1 = new DecimalFormat("0000000000");
        
        String taxcontrollid = sub_data.substring(26, 42);
        System.out.println("taxcontrollid = "+taxcontrollid);
        // Each 4-byte half is at most FFFFFFFF, 4294967295, which has ten digits, and the pattern
        // zero-pads shorter values, so the length printed below is always 20.
        String mac = format1.format(Long.valueOf(taxcontrollid.substring(0, 8), 16));
        String num = format1.format(Long.valueOf(taxcontrollid.substring(8), 16));
        System.out.println("十进制税控码长度:"+(mac.length() + num.length()));
        System.out.println("税控码:" + mac+num);

        System.out.println("原发票号:" + Long.valueOf(sub_data.substring(42, 50), 16));
        System.out.println("发票代码:" + sub_data.substring(50, 70));
        // Text fields go from hex to bytes and are decoded with the platform default charset. The
        // 400 hex characters here are 200 bytes, and the next field is 10 bytes.
        System.out.println("付款单位(个人):" + new String(Util.HexString2Bytes(sub_data.substring(70, 470))));
        System.out.println("收款员:" + new String(Util.HexString2Bytes(sub_data.substring(470, 490))));
        int projects = Integer.valueOf(sub_data.substring(490, 492), 16);
        System.out.println("项目数:" + projects);

        if (projects != 0) {
            // Each item is 33 bytes, 66 hex characters, so 2 items take 132; substring throws if
            // the string is shorter.
            int prjdata_length = 33*projects*2;
            String projdata = sub_data.substring(492,492+prjdata_length);
            System.out.println(projdata);
            
            int startindex = 0;
            String tmp;
            for(int i=1; i<=projects; i++){
            	System.out.println("==========项目 "+i+"==========");
            	
            	// Each item slice holds, by hex offset: name 0 to 40 (20 bytes), decimal places 40
            	// to 42, quantity 42 to 48 (3 bytes), unit price and amount of 4 bytes each, and a
            	// one-byte index.
            	tmp = projdata.substring(startindex, startindex+66);
            	System.out.println("项目 "+i+"名称：" + new String(Util.HexString2Bytes(tmp.substring(0, 40))));
                int decimal_digits = Integer.valueOf(tmp.substring(40, 42), 16);
                System.out.println("项目 "+i+"数量小数位数：" + decimal_digits);

                // The quantity keeps its fraction: 1500 with 3 digits prints 1.5. Values other
                // than 0 to 3 print no quantity.
                switch (decimal_digits) {
	                case 0:
	                    System.out.println("项目 "+i+"数量：" + Integer.valueOf(tmp.substring(42, 48), 16));
	            		break;
	                case 1:
	                    System.out.println("项目 "+i+"数量：" + Integer.valueOf(tmp.substring(42, 48), 16).intValue() / 10.0);	
	            		break;
	                case 2:
	                    System.out.println("项目 "+i+"数量：" + Integer.valueOf(tmp.substring(42, 48), 16).intValue() / 100.0);
	            		break;
	                case 3:
	                    System.out.println("项目 "+i+"数量：" + Integer.valueOf(tmp.substring(42, 48), 16).intValue() / 1000.0);
	        			break;
	            }
                
                System.out.println("项目 "+i+"单价：" + (Integer.valueOf(tmp.substring(48, 56), 16).intValue() / 100.0));
                System.out.println("项目 "+i+"金额：" + (Integer.valueOf(tmp.substring(56, 64), 16).intValue() / 100.0));
                System.out.println("项目 "+i+"税种税目索引号：" + Integer.valueOf(tmp.substring(64, 66), 16));
                
                startindex += 66;
            }
            System.out.println("\r\n");
        }
	}

}
