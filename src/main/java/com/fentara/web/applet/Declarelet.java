/*
 * Reads records from a smart card through the OpenCard Framework and sends the fields of one
 * record to a servlet as a serialized HashMap. init stores the server base URL from the applet
 * parameter and checks the runtime environment. declareTax opens the connection, calls declare for
 * the map, writes it with Java serialization and drains the reply. declare starts OpenCard, waits
 * for a card, and sends a fixed sequence of hex-encoded commands. It parses one kind of record
 * into the map and shuts OpenCard down in its finally block. init should run before declareTax,
 * because serverUrl is only set there.
 */
package com.fentara.web.applet;

import com.fentara.util.Util;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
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

public class Declarelet extends Applet
{
    /**
     * Starts empty and is replaced in init. If declareTax runs first, the url is
     * "/DeclareServlet", which has no protocol, so new URL throws MalformedURLException and
     * declareTax returns 0.
     */
    private String serverUrl = "";

    public void destroy() {
    }

    public String getAppletInfo() {
        return "This is my default applet created by Eclipse";
    }

    public void init()
    {
        // getParameter gives null when the page lacks the parameter. The url then becomes
        // "null/DeclareServlet", which is also malformed and makes declareTax return 0.
        this.serverUrl = getParameter("serverUrl");
        SetEnvironment se = new SetEnvironment();
        // The SetEnv result only decides whether the dialog appears; init finishes either way and
        // declareTax can still be called. Message type 1 is JOptionPane.INFORMATION_MESSAGE.
        if (!se.SetEnv())
            JOptionPane.showMessageDialog(null, 
                "系统运行环境错误", 
                "设置系统运行环境", 
                1, null);
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * Returns 0 when an exception is caught, the failed POST included, 1 when card data was found
     * and posted, and 2 when the map is null or empty.
     */
    public int declareTax()
    {
        int result = 0;
        try {
            // Plain concatenation, so a serverUrl ending in "/" gives a double slash before
            // DeclareServlet.
            String url = this.serverUrl + "/DeclareServlet";
            System.out.println(url);
            URL urlServlet = new URL(url);
            URLConnection con = urlServlet.openConnection();
            con.setUseCaches(true);
            // setDoOutput(true) has to come before getOutputStream below, which would otherwise
            // throw.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", 
                "application/x-java-serialized-object");

            HashMap list = new HashMap();

            // The empty map built on the line above is replaced at once by what declare returns.
            list = declare();
            // A result of 2 does not stop the request. The null or empty map is still serialized
            // and posted below, and 2 is returned unless an IOException follows.
            if ((list == null) || (list.isEmpty()))
                result = 2;
            else {
                result = 1;
                System.out.println("al = " + list);
            }
            System.out.println("al = " + list);

            // The servlet must read the body with ObjectInputStream. Every key and value that
            // declare puts into the map is a String.
            ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());
            oos.writeObject(list);
            oos.flush();
            oos.close();

            // Getting the input stream is what completes the HTTP exchange. An error status or
            // lost connection surfaces here as IOException, which turns an earlier 1 or 2 into 0.
            InputStream instr = con.getInputStream();
            byte[] buffer = new byte[4096];
            // Drains the reply in 4096-byte chunks until end of stream, before the stream is
            // closed.
            while (instr.read(buffer) != -1) {
                // the servlet's reply is read to the end and not used
            }
            instr.close();
        }
        catch (ReaderPCSCException e) {
            // Only declare throws this, and it does so before result is assigned, so the method
            // returns 0.
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Builds the map from the card. It sends fixed commands and reads records 1 to 10 from three
     * files. Only records whose first byte is 01 and that are at least 220 bytes long are parsed
     * into named fields. The map comes back empty when no card arrives, no record qualifies, or
     * OpenCard reports a failure.
     */
    private HashMap declare()
        throws ReaderPCSCException
    {
        SmartCard sc = null;
        PassThruCardService ptcs = null;
        CardRequest cr = null;

        CommandAPDU capdu = null;

        ResponseAPDU rapdu = null;


        // The only result of the method. Each value is a String, either raw hex text or a decimal
        // number converted from hex.
        HashMap hm = new HashMap();
        int i;
        try
        {
            // cr was set to null just above, so this block runs on every call. OpenCard is started
            // fresh each time and shut down in the finally block.
            if (cr == null) {
                SmartCard.start();

                cr = new CardRequest(CardRequest.ANYCARD, null, 
                    PassThruCardService.class);

                // If no card arrives within this timeout, waitForCard returns null and the else
                // branch below is taken.
                cr.setTimeout(5);
                System.out.println("SmartCard is Start!");
            }
            sc = SmartCard.waitForCard(cr);
            if (sc != null) {
                // One 255-byte command buffer is reused for every command. The setLength(0) before
                // each append empties it. Without that step, bytes would pile up from one command
                // to the next and soon pass the 255 limit.
                capdu = new CommandAPDU(255);
                ptcs = (PassThruCardService)sc.getCardService(
                    PassThruCardService.class, 
                    true);

                // Each command is a hex string turned into bytes by Util.HexString2Bytes. The
                // status words sw1 and sw2 are only printed and not checked, so later commands are
                // sent whatever an earlier one returned.
                String p1 = "00A4000002EF03";
                byte[] command01 = Util.HexString2Bytes(p1);
                capdu.setLength(0);
                capdu.append(command01);
                System.out.println(HexString.hexify(command01));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));

                String p2 = "00A40000022F02";
                byte[] command02 = Util.HexString2Bytes(p2);
                capdu.setLength(0);
                capdu.append(command02);
                System.out.println(HexString.hexify(command02));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));

                // The hex text from Util.setting("pin") is appended as is. The length of the sent
                // command therefore depends on that setting.
                String p3 = "0020000004" + Util.setting("pin");
                byte[] command03 = Util.HexString2Bytes(p3);
                capdu.setLength(0);
                capdu.append(command03);
                System.out.println(HexString.hexify(command03));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));

                String p4 = "0020000108" + Util.setting("key");
                byte[] command04 = Util.HexString2Bytes(p4);
                capdu.setLength(0);
                capdu.append(command04);
                System.out.println(HexString.hexify(command04));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));

                String p5 = "00A4000002EF02";
                byte[] command05 = Util.HexString2Bytes(p5);
                capdu.setLength(0);
                capdu.append(command05);
                System.out.println(HexString.hexify(command05));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));

                String p6 = "00B000003D";
                byte[] command06 = Util.HexString2Bytes(p6);
                capdu.setLength(0);
                capdu.append(command06);
                System.out.println(HexString.hexify(command06));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.data()));
                // Records 1 to 10 are read in turn, and the same select command is sent again
                // before each read.
                for (i = 1; i <= 10; i++)
                {
                    String p7 = "00A4000002EF04";
                    byte[] command07 = Util.HexString2Bytes(p7);
                    capdu.setLength(0);
                    capdu.append(command07);
                    System.out.println(HexString.hexify(command07));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.sw1()) + 
                        HexString.hexify(rapdu.sw2()));

                    // Builds the two-digit record number byte. For example, i = 10 gives "a",
                    // padded to "0a", so the command is "00B20a04DC".
                    String p = Integer.toHexString(i);
                    if (p.length() < 2) {
                        p = "0" + p;
                    }
                    String p8 = "00B2" + p + "04DC";
                    byte[] command08 = Util.HexString2Bytes(p8);
                    capdu.setLength(0);
                    capdu.append(command08);
                    System.out.println(HexString.hexify(command08));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.sw1()) + 
                        HexString.hexify(rapdu.sw2()));
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.data()));
                    // hexify output holds spaces and line breaks. Both are stripped so that every
                    // byte is exactly two characters and the substring offsets below count two
                    // characters per byte.
                    String data = HexString.hexify(rapdu.data())
                        .replaceAll(" ", "");
                    data = data.replaceAll("\n", "");

                    // If the response has fewer than two hex characters, substring throws
                    // StringIndexOutOfBoundsException. Neither the catch blocks here nor those in
                    // declareTax handle it.
                    String flag = data.substring(0, 2);

                    // This branch needs at least 440 hex characters (220 bytes) of data; a shorter
                    // record is skipped like one of another flag.
                    if ("01".equals(flag) && data.length() >= 440) {
                        // Offsets count hex characters, so fiscalno covers bytes 1 to 8. startdate
                        // and enddate, 4 bytes each, are kept as hex text without conversion.
                        String fiscalno = data.substring(2, 18);
                        String startdate = data.substring(18, 26);
                        String enddate = data.substring(26, 34);
                        // Integer.parseInt with radix 16 on 8 hex digits accepts values up to
                        // 7FFFFFFF; a larger value throws NumberFormatException. For example,
                        // "0000012C" becomes "300".
                        String normalcnt = 
                            Integer.toString(
                            Integer.parseInt(
                            data.substring(34, 42), 
                            16), 
                            10);
                        // backcnt and deposecnt are 2-byte values, so they range from 0 to 65535.
                        String backcnt = 
                            Integer.toString(
                            Integer.parseInt(
                            data.substring(42, 46), 
                            16), 
                            10);
                        String deposecnt = 
                            Integer.toString(
                            Integer.parseInt(
                            data.substring(46, 50), 
                            16), 
                            10);
                        // index1 to index6 are single bytes, for example "FF" becomes "255".
                        String index1 = 
                            Integer.toString(
                            Integer.parseInt(
                            data.substring(50, 52), 
                            16), 
                            10);
                        String index2 = 
                            Integer.toString(
                            Integer.parseInt(
                            data.substring(52, 54), 
                            16), 
                            10);
                        String index3 = 
                            Integer.toString(
                            Integer.parseInt(
                            data.substring(54, 56), 
                            16), 
                            10);
                        String index4 = 
                            Integer.toString(
                            Integer.parseInt(
                            data.substring(56, 58), 
                            16), 
                            10);
                        String index5 = 
                            Integer.toString(
                            Integer.parseInt(
                            data.substring(58, 60), 
                            16), 
                            10);
                        String index6 = 
                            Integer.toString(
                            Integer.parseInt(
                            data.substring(60, 62), 
                            16), 
                            10);
                        // The 4-byte sums use Long, so any 8-digit value fits. For example,
                        // "FFFFFFFF" becomes "4294967295".
                        String normalsum1 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(62, 70), 
                            16), 
                            10);
                        String normalsum2 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(70, 78), 
                            16), 
                            10);
                        String normalsum3 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(78, 86), 
                            16), 
                            10);
                        String normalsum4 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(86, 94), 
                            16), 
                            10);
                        String normalsum5 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(94, 102), 
                            16), 
                            10);
                        String normalsum6 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(102, 110), 
                            16), 
                            10);
                        String backsum1 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(110, 118), 
                            16), 
                            10);
                        String backsum2 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(118, 126), 
                            16), 
                            10);
                        String backsum3 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(126, 134), 
                            16), 
                            10);
                        String backsum4 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(134, 142), 
                            16), 
                            10);
                        String backsum5 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(142, 150), 
                            16), 
                            10);
                        String backsum6 = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(150, 158), 
                            16), 
                            10);
                        String normalsum = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(158, 166), 
                            16), 
                            10);
                        String backsum = 
                            Long.toString(
                            Long.parseLong(
                            data.substring(166, 174), 
                            16), 
                            10);
                        // state is one byte and mac is four bytes, both kept as hex text.
                        String state = data.substring(174, 176);
                        String mac = data.substring(176, 184);

                        System.out.println("mac===========" + mac);
                        String id = data.substring(184, 440);
                        // Every later record with flag 01 puts the same keys again. The map
                        // therefore holds the fields of the last such record among records 1 to
                        // 10.
                        hm.put("fiscalno", fiscalno);
                        hm.put("startdate", startdate);
                        hm.put("enddate", enddate);
                        hm.put("normalcnt", normalcnt);
                        hm.put("backcnt", backcnt);
                        hm.put("deposecnt", deposecnt);
                        hm.put("index1", index1);
                        hm.put("index2", index2);
                        hm.put("index3", index3);
                        hm.put("index4", index4);
                        hm.put("index5", index5);
                        hm.put("index6", index6);
                        hm.put("normalsum1", normalsum1);
                        hm.put("normalsum2", normalsum2);
                        hm.put("normalsum3", normalsum3);
                        hm.put("normalsum4", normalsum4);
                        hm.put("normalsum5", normalsum5);
                        hm.put("normalsum6", normalsum6);
                        hm.put("backsum1", backsum1);
                        hm.put("backsum2", backsum2);
                        hm.put("backsum3", backsum3);
                        hm.put("backsum4", backsum4);
                        hm.put("backsum5", backsum5);
                        hm.put("backsum6", backsum6);
                        hm.put("normalsum", normalsum);
                        hm.put("backsum", backsum);

                        hm.put("state", state);
                        hm.put("mac", mac);
                    }
                }
                // Reads records 1 to 10 of another file. The responses are only printed, and
                // nothing from this loop enters the map.
                for (i = 1; i <= 10; i++)
                {
                    String p9 = "00A4000002EF01";
                    byte[] command09 = Util.HexString2Bytes(p9);
                    capdu.setLength(0);
                    capdu.append(command09);
                    System.out.println(HexString.hexify(command09));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.sw1()) + 
                        HexString.hexify(rapdu.sw2()));

                    String p = Integer.toHexString(i);
                    if (p.length() < 2) {
                        p = "0" + p;
                    }
                    String p10 = "00B2" + p + "0425";
                    byte[] command10 = Util.HexString2Bytes(p10);
                    capdu.setLength(0);
                    capdu.append(command10);
                    System.out.println(HexString.hexify(command10));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.sw1()) + 
                        HexString.hexify(rapdu.sw2()));
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.data()));
                }
                // Selects another file, then repeats the 2F02 select and the pin and key commands
                // that were sent before the first read loop.
                String p11 = "00A40000023F00";
                byte[] command11 = Util.HexString2Bytes(p11);
                capdu.setLength(0);
                capdu.append(command11);
                System.out.println(HexString.hexify(command11));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));

                String p12 = "00A40000022F02";
                byte[] command12 = Util.HexString2Bytes(p12);
                capdu.setLength(0);
                capdu.append(command12);
                System.out.println(HexString.hexify(command12));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));

                String p13 = "0020000004" + Util.setting("pin");
                byte[] command13 = Util.HexString2Bytes(p13);
                capdu.setLength(0);
                capdu.append(command13);
                System.out.println(HexString.hexify(command13));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));

                String p14 = "0020000108" + Util.setting("key");
                byte[] command14 = Util.HexString2Bytes(p14);
                capdu.setLength(0);
                capdu.append(command14);
                System.out.println(HexString.hexify(command14));
                rapdu = ptcs.sendCommandAPDU(capdu);
                System.out.println("result=====" + 
                    HexString.hexify(rapdu.sw1()) + 
                    HexString.hexify(rapdu.sw2()));

                for (i = 1; i <= 10; i++)
                {
                    String p15 = "00A4000002EF06";
                    byte[] command15 = Util.HexString2Bytes(p15);
                    capdu.setLength(0);
                    capdu.append(command15);
                    System.out.println(HexString.hexify(command15));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.sw1()) + 
                        HexString.hexify(rapdu.sw2()));

                    // j serves both reads in this iteration, so the record read at the end comes
                    // from the other file with the same record number.
                    String j = Integer.toHexString(i);
                    if (j.length() < 2) {
                        j = "0" + j;
                    }
                    String p16 = "00B2" + j + "0412";
                    byte[] command16 = Util.HexString2Bytes(p16);
                    capdu.setLength(0);
                    capdu.append(command16);
                    System.out.println(HexString.hexify(command16));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.sw1()) + 
                        HexString.hexify(rapdu.sw2()));
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.data()));

                    // The match runs on the unstripped hexify text, so it uses that spaced form. A
                    // response with 16 zero bytes in a row skips the FF0B select and its read for
                    // this record number.
                    if (HexString.hexify(rapdu.data()).indexOf(
                        "00 00 00 00 00 00 00 00 " + 
                        "00 00 00 00 00 00 00 00") >= 0) {
                        continue;
                    }

                    String p17 = "00A4000002FF0B";
                    byte[] command17 = Util.HexString2Bytes(p17);
                    capdu.setLength(0);
                    capdu.append(command17);
                    System.out.println(HexString.hexify(command17));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.sw1()) + 
                        HexString.hexify(rapdu.sw2()));

                    // Reads record j of the file selected just above, with the same record number
                    // as the read that passed the zero check.
                    String p18 = "00B2" + j + "0425";
                    byte[] command18 = Util.HexString2Bytes(p18);
                    capdu.setLength(0);
                    capdu.append(command18);
                    System.out.println(HexString.hexify(command18));
                    rapdu = ptcs.sendCommandAPDU(capdu);
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.sw1()) + 
                        HexString.hexify(rapdu.sw2()));
                    System.out.println("result=====" + 
                        HexString.hexify(rapdu.data()));
                }
            } else {
                // No card means the map comes back empty, and declareTax then returns 2 and posts
                // the empty map.
                System.out.println("卡未插入读卡器");
            }
        }
        catch (OpenCardException ex)
        {
            ex.printStackTrace();
            // Clearing drops any fields already parsed before the failure, so a partly filled map
            // is not returned. declareTax sees it as empty and returns 2.
            hm.clear();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            hm.clear();
        } finally {
            try {
                // Runs on every path, including no card and uncaught runtime exceptions. This lets
                // the next call's SmartCard.start begin from a stopped framework.
                SmartCard.shutdown();
            } catch (CardTerminalException e2) {
                e2.printStackTrace();
            }
        }

        return hm;
    }
}
