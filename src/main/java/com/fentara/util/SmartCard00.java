/*
 * Runs a fixed script of ISO 7816 commands on a card through the OpenCard Framework. It starts the
 * framework, waits for any card, gets a pass-through service, then selects files, presents two
 * values from Util.setting, and reads each file. Each command is hex text loaded into one shared
 * CommandAPDU and sent, and its hex and two status bytes are printed. The first two transparent
 * files are split into fields by fixed hex offsets, while the record files and the last file are
 * only dumped.
 */
package com.fentara.util;

import opencard.core.OpenCardException;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.util.PassThruCardService;

public class SmartCard00 {

    public static void main(String args[])
    {
        SmartCard sc = null;
        PassThruCardService ptcs = null;
        CardRequest cr = null;
        CommandAPDU capdu = null;
        ResponseAPDU rapdu = null;

        try{

            if(cr==null){

                // start must run before waitForCard; the shutdown in the finally block releases
                // the framework even when a later step throws.
                SmartCard.start();
                // Any card type is accepted, but the card must be able to supply a
                // PassThruCardService, which is what later sends the raw command bytes.
                cr=new CardRequest(CardRequest.ANYCARD,null, PassThruCardService.class);
                cr.setTimeout(5);
            }
            sc=SmartCard.waitForCard(cr);
            System.out.println("SmartCard is Start!");

            if(sc==null){
                System.out.println("卡未插入读卡器");
            }else{

                // One 255-byte buffer serves every command. setLength(0) empties it before each
                // append, because append adds after the current content and would otherwise send
                // the previous command's bytes first.
                capdu = new CommandAPDU(255);
                ptcs = (PassThruCardService)sc.getCardService(PassThruCardService.class, true);

                // Each SELECT (instruction A4) carries a two-byte file identifier. The printed
                // status word is never checked, so the script goes on even when a selection fails.
                byte[] command02 = Util.HexString2Bytes("00A40000022F02");
                capdu.setLength(0);
                capdu.append(command02);
                System.out.println(HexString.hexify(command02));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
                
                // The header's last byte is the data length, 04, so the "pin" setting must be 8
                // hex characters for the sent data to match. The next command declares 08, so
                // "key" must be 16.
                byte[] command03 = Util.HexString2Bytes("0020000004" + Util.setting("pin"));
                capdu.setLength(0);
                capdu.append(command03);
                System.out.println(HexString.hexify(command03));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
                
                byte[] command04 = Util.HexString2Bytes("0020000108" + Util.setting("key"));
                capdu.setLength(0);
                capdu.append(command04);
                System.out.println(HexString.hexify(command04));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));

                byte[] command05 = Util.HexString2Bytes("00A4000002EF01");
                capdu.setLength(0);
                capdu.append(command05);
                System.out.println(HexString.hexify(command05));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));

                // READ BINARY from offset 0 for 0x17 (23) bytes gives 46 hex characters, exactly
                // where the last field below ends.
                byte[] command06 = Util.HexString2Bytes("00B0000017");
                capdu.setLength(0);
                capdu.append(command06);
                System.out.println(HexString.hexify(command06));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));

                // Two hex characters stand for each byte, so every bound is twice a byte offset: 0
                // to 8 is the first 4 bytes.
                String ef01 = Util.toHexString(rapdu.data());
                System.out.println("result====="+ef01);
                System.out.println("开票截止日期: "+ef01.substring(0, 8));
                // Each limit is 4 bytes, and Long parses any 8 hex characters without overflow;
                // for example 000186A0 prints 100000.
                System.out.println("单张发票开票金额限额: "+Long.valueOf(ef01.substring(8, 16),16));
                System.out.println("发票累计金额限额: "+Long.valueOf(ef01.substring(16, 24),16));
                System.out.println("退票累计金额限额: "+Long.valueOf(ef01.substring(24, 32),16));
                System.out.println("税种税目索引号: "+ef01.substring(32, 44));
                System.out.println("明细申报标志与税控码密钥标识符: "+ef01.substring(44, 46));
                

                byte[] command07 = Util.HexString2Bytes("00A4000002EF02");
                capdu.setLength(0);
                capdu.append(command07);
                System.out.println(HexString.hexify(command07));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));

                // 0x67 (103) bytes give 206 hex characters, matching the last substring end. A
                // shorter reply makes substring throw StringIndexOutOfBoundsException, which
                // neither catch handles, though the finally block still runs.
                byte[] command08 = Util.HexString2Bytes("00B0000067");
                capdu.setLength(0);
                capdu.append(command08);
                System.out.println(HexString.hexify(command08));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));

                String ef02 = Util.toHexString(rapdu.data());
                System.out.println("result====="+ef02);
                System.out.println("卡类型标志: "+ef02.substring(0, 2));
                System.out.println("注册标志: "+ef02.substring(2, 4));
                System.out.println("税控卡编号: "+ef02.substring(4, 20));
                System.out.println("税控收款机机器编号: "+ef02.substring(20, 36));
                System.out.println("纳税人编码: "+ef02.substring(36, 52));
                System.out.println("纳税人识别号: "+ef02.substring(52, 92));
                System.out.println("应用启用日期: "+ef02.substring(92,100));
                System.out.println("应用有效日期: "+ef02.substring(100,108));
                System.out.println("应用类型标识: "+ef02.substring(108,110));
                System.out.println("应用版本: "+ef02.substring(110,112));
                System.out.println("发卡方自定义FCI数据: "+ef02.substring(112,114));
                // These 40 bytes are decoded as text with the platform default charset, so the
                // output depends on the JVM's encoding.
                System.out.println("纳税人单位名称: "+new String(Util.HexString2Bytes(ef02.substring(114,194))));
                System.out.println("主管分局代码: "+ef02.substring(194,202));
                System.out.println("申报方式: "+ef02.substring(202,204));
                System.out.println("税控收款机使用口令标志: "+ef02.substring(204,206));

                byte[] command09 = Util.HexString2Bytes("00A4000002EF03");
                capdu.setLength(0);
                capdu.append(command09);
                System.out.println(HexString.hexify(command09));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));

                String index = null;

                // READ RECORD (B2) takes the record number in P1 as two hex digits. toHexString
                // adds no leading zero, so 1 becomes "1" and is padded to "01". The largest
                // number, 100, is "64", so P1 stays two characters; each read asks for 0x4C (76)
                // bytes.
                for(int i=0; i<100; i++){
                    index=Integer.toHexString(i+1);
                    if (index.length() < 2) {
                        index = "0" + index;
                    }
                    byte[] command10 = Util.HexString2Bytes("00B2"+index+"044C");
                    capdu.setLength(0);
                    capdu.append(command10);
                    System.out.println(HexString.hexify(command10));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
                    System.out.println("result====="+HexString.hexify(rapdu.data()));
                }

                byte[] command11 = Util.HexString2Bytes("00A4000002EF04");
                capdu.setLength(0);
                capdu.append(command11);
                System.out.println(HexString.hexify(command11));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));

                // This loop reads 60 records, the last with P1 "3C", of 0x53 (83) bytes each, and
                // prints the data without parsing it.
                for(int i=0; i<60; i++){
                    index=Integer.toHexString(i+1);
                    if (index.length() < 2) {
                        index = "0" + index;
                    }
                    byte[] command12 = Util.HexString2Bytes("00B2"+index+"0453");
                    capdu.setLength(0);
                    capdu.append(command12);
                    System.out.println(HexString.hexify(command12));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
                    System.out.println("result====="+HexString.hexify(rapdu.data()));
                }

                byte[] command13 = Util.HexString2Bytes("00A4000002EF05");
                capdu.setLength(0);
                capdu.append(command13);
                System.out.println(HexString.hexify(command13));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
                
                byte[] command14 = Util.HexString2Bytes("00B0000013");
                capdu.setLength(0);
                capdu.append(command14);
                System.out.println(HexString.hexify(command14));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result====="+HexString.hexify(rapdu.sw1())+HexString.hexify(rapdu.sw2()));
                System.out.println("result====="+HexString.hexify(rapdu.data()));
                System.out.println(Util.toHexString(rapdu.data()));
                
            }

        }catch(OpenCardException ex){
            ex.printStackTrace();
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }finally{

            try {
                // shutdown can throw CardTerminalException, so it has its own try; a failure there
                // is printed instead of replacing an exception already leaving the try block.
                SmartCard.shutdown();

            } catch (CardTerminalException e) {
                e.printStackTrace();
            }
        }

    }


}
