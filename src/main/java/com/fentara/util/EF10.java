/*
 * Reads invoice records from a smart card through the OpenCard Framework and prints them decoded.
 * readEF10 starts the framework, waits for any card, and sends a fixed series of ISO 7816 command
 * APDUs through a PassThruCardService: select and verify, read the record count from EF10 and a
 * file identifier from EF11, then read that file's records one after another with READ BINARY.
 * Each record comes back as one hex string holding its 3-byte header followed by its body, and
 * these strings are collected in a list. main calls readEF10 and cuts each string at fixed hex
 * positions to print date, type, numbers, amount, tax code and text fields.
 */
package com.fentara.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import opencard.core.OpenCardException;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.util.PassThruCardService;

public class EF10 {

	/**
	 * Returns null only when waitForCard yields no card. Otherwise it returns the list built so
	 * far, which stays empty if count is zero or if an OpenCardException ends the run before the
	 * loop adds anything.
	 */
	public static ArrayList readEF10() {
		SmartCard sc = null;
		PassThruCardService ptcs = null;
		CardRequest cr = null;
		CommandAPDU capdu = null;
		ResponseAPDU rapdu = null;
		String da = "";
		// Also the split point for record bodies: a body shorter than this takes one READ BINARY,
		// and a longer one takes two.
		int FF = 255;// 单次读取的最大字节数
		// One hex string per record read, added only inside the loop.
		ArrayList al2 = new ArrayList();

		try {

			if (cr == null) {
				// The framework must be started before the CardRequest and waitForCard calls; the
				// shutdown in finally pairs with this call.
				SmartCard.start();

				// 卡请求对象, 1 表示接受任意卡
				// 终端表可能是集合类或者是单个终端(空列表意味着将所有卡终端列出)
				cr = new CardRequest(CardRequest.ANYCARD, null,
						PassThruCardService.class);
				// 等待插卡的超时时间
				cr.setTimeout(5);
			}

			// 等待插入智能卡到指定终端(CardTerminal),此方法可以被阻断,直到卡插入或超时
			sc = SmartCard.waitForCard(cr);
			// Printed once waitForCard returns, whether or not a card came.
			System.out.println("SmartCard is Start!");

			if (sc == null) {

				System.out.println("卡未插入读卡器");
				return null;
			} else {

				// 发送命令到智能卡
				capdu = new CommandAPDU(FF);
				// getCardService方法允许从智能卡获取指定的Card Service类.
				ptcs = (PassThruCardService) sc.getCardService(
						PassThruCardService.class, true);
				// This select, select, VERIFY pin, VERIFY key series runs once here before EF10
				// and EF11 are read, and again at the top of every loop pass. Status words are
				// only printed, so later steps run whatever they report.
				byte[] command011 = Util.HexString2Bytes("00A40000023F00");
				// 为防止错误发生,每次调用 setLength(0),强制APDU长度为0
				capdu.setLength(0);
				// 使用append()增加数据到APDU
				capdu.append(command011);
				// 此方法用于取得可读的16进制ASCII码数据, 此处是CommandAPDU command内容
				System.out.println(HexString.hexify(command011));
				rapdu = ptcs.sendCommandAPDU(capdu);
				// sw1,sw2,sw代码
				System.out.println("result=====" + HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));

				// 发送命令到智能卡
				byte[] command02 = Util.HexString2Bytes("00A40000022F02");
				capdu.setLength(0);
				capdu.append(command02);
				System.out.println(HexString.hexify(command02));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// 发送命令到智能卡
				byte[] command03 = Util.HexString2Bytes("0020000004" + Util.setting("pin"));
				capdu.setLength(0);
				capdu.append(command03);
				System.out.println(HexString.hexify(command03));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// 发送命令到智能卡
				byte[] command04 = Util.HexString2Bytes("0020000108" + Util.setting("key"));
				capdu.setLength(0);
				capdu.append(command04);
				System.out.println(HexString.hexify(command04));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// 获取EF10的记录数
				// SELECT FILE ( 选择EF文件 EF10 )
				byte[] command115 = Util.HexString2Bytes("00A4000002EF10");
				capdu.setLength(0);
				capdu.append(command115);
				System.out.println(HexString.hexify(command115));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));

				// READ RECORD 读EF10第1条记录
				byte[] command116 = Util.HexString2Bytes("00B2010419");
				capdu.setLength(0);
				capdu.append(command116);
				System.out.println(HexString.hexify(command116));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				System.out.println("result=====" + HexString.hexify(rapdu.data()));

				// EF10中记录的发票个数
				String ef10 = Util.toHexString(rapdu.data());// 将java的16进制bytes[]装成16进制字串
				// Hex characters 32 to 35 are bytes 16 and 17 of EF10 record 1, read as one
				// big-endian number; "0003" gives three loop passes and "0000" gives none.
				int count = Integer.parseInt(ef10.substring(32, 36), 16);
				System.out.println(count);

				// SELECT FILE EF11
				byte[] command117 = Util.HexString2Bytes("00A4000002EF11");
				capdu.setLength(0);
				capdu.append(command117);
				System.out.println(HexString.hexify(command117));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				// READ RECORD 读EF11第1条记录
				byte[] command118 = Util.HexString2Bytes("00B2010404");
				capdu.setLength(0);
				capdu.append(command118);
				System.out.println(HexString.hexify(command118));
				rapdu = ptcs.sendCommandAPDU(capdu);
				System.out.println("result=====" + HexString.hexify(rapdu.sw1())
						+ HexString.hexify(rapdu.sw2()));
				System.out.println("result=====" + HexString.hexify(rapdu.data()));
				// EF11记录, 前两个字节为发票数据文件的标识
				da = Util.toHexString(rapdu.data());// 将java的16进制bytes[]装成16进制字串
				// The first four hex characters of this EF11 record, a 2-byte file identifier, are
				// reused in every loop pass to select the data file.
				System.out.println(da);

				// offset is a 4-digit hex string that keeps its value across loop passes, so each
				// record is read right after the previous one in the same file; fix supplies the
				// leading zeros.
				String offset = "0000";
				int data_length = 0;// 数据长度
				String fix = "0000";
				String response = "";// 数据
				String result = ""; // SW

				// 循环进行智能卡操作
				for (int j = 1; j <= count; j++) {
					// sbm gathers one record, header hex first and body hex after it. The loop
					// ends after count passes or at the first FFFFFF header.
					StringBuffer sbm = new StringBuffer();
					// SELECT FILE ( 选择MF文件 )
					byte[] command0111 = Util.HexString2Bytes("00A40000023F00");
					capdu.setLength(0);
					capdu.append(command0111);
					System.out.println(HexString.hexify(command0111));
					rapdu = ptcs.sendCommandAPDU(capdu);
					System.out.println("result=====" + HexString.hexify(rapdu.sw1())
							+ HexString.hexify(rapdu.sw2()));

					// SELECT FILE 2F02
					byte[] command021 = Util.HexString2Bytes("00A40000022F02");
					capdu.setLength(0);
					capdu.append(command021);
					System.out.println(HexString.hexify(command021));
					rapdu = ptcs.sendCommandAPDU(capdu);
					System.out.println("result=====" + HexString.hexify(rapdu.sw1())
							+ HexString.hexify(rapdu.sw2()));
					// VERIFY
					byte[] command031 = Util.HexString2Bytes("0020000004" + Util.setting("pin"));
					capdu.setLength(0);
					capdu.append(command031);
					System.out.println(HexString.hexify(command031));
					rapdu = ptcs.sendCommandAPDU(capdu);
					System.out.println("result=====" + HexString.hexify(rapdu.sw1())
							+ HexString.hexify(rapdu.sw2()));
					// VERIFY
					byte[] command041 = Util
							.HexString2Bytes("0020000108" + Util.setting("key"));
					capdu.setLength(0);
					capdu.append(command041);
					System.out.println(HexString.hexify(command041));
					rapdu = ptcs.sendCommandAPDU(capdu);
					System.out.println("result=====" + HexString.hexify(rapdu.sw1())
							+ HexString.hexify(rapdu.sw2()));

					// SELECT FILE (选择EF11记录中指定的文件)
					byte[] command223 = Util.HexString2Bytes("00A4000002"
							+ da.substring(0, 4));
					// Selects the file whose identifier was taken from EF11; the hex string is
					// built anew each pass from da.
					capdu.setLength(0);
					capdu.append(command223);
					System.out.println(HexString.hexify(command223));
					rapdu = ptcs.sendCommandAPDU(capdu);
					System.out.println("result=====" + HexString.hexify(rapdu.sw1())
							+ HexString.hexify(rapdu.sw2()));

					// READ BINARY 读取3字节的记录头
					byte[] command214 = Util.HexString2Bytes("00B0" + offset + "03");
					// Reads the 3-byte header at the current offset; response and result keep its
					// data and status word for printing.
					capdu.setLength(0);
					capdu.append(command214);
					System.out.println(HexString.hexify(command214));
					rapdu = ptcs.sendCommandAPDU(capdu);
					response = HexString.hexify(rapdu.data());
					result = HexString.hexify(rapdu.sw1())
							+ HexString.hexify(rapdu.sw2());

					System.out.println("result=====" + result);

					System.out.println("response=====" + response);
					// A header of FFFFFF ends the loop through the break, so the list can hold
					// fewer than count entries.
					if (!"FFFFFF".equals(Util.toHexString(rapdu.data()))) {
						// 获取返回数据
						String return_data = Util.toHexString(rapdu.data());
						sbm.append(return_data);
						System.out.println(sbm.toString());
						// 数据长度
						data_length = Integer.valueOf(return_data.substring(2), 16);
						System.out.println("data_length 1 = " + data_length);
						// 偏移量后移3个字节
						offset = Integer.toHexString(Integer.parseInt(offset, 16) + 3);
						System.out.println(offset);
						// 偏移量补0
						if (offset.length() < 4) {
							offset = fix.substring(0, fix.length() - offset.length())
									+ offset;
						}

						// A short body takes one read of data_length + 1 bytes, and offset then
						// advances by that same amount, so the next header is read right after it.
						if (data_length < FF) {
							String hexdata_length = Integer.toHexString(data_length + 1);
							System.out.println("hexdata_length = " + hexdata_length);
							// READ BINARY 一次读取剩余数据
							byte[] command21 = Util.HexString2Bytes("00B0" + offset
									+ hexdata_length);
							capdu.setLength(0);
							capdu.append(command21);
							System.out.println(HexString.hexify(command21));
							rapdu = ptcs.sendCommandAPDU(capdu);
							System.out.println("result=====" + HexString.hexify(rapdu.sw1())
									+ HexString.hexify(rapdu.sw2()));
							System.out.println("result=====" + Util.toHexString(rapdu.data()));
							sbm.append(Util.toHexString(rapdu.data()));
							al2.add(sbm.toString());
							offset = Integer.toHexString(Integer.parseInt(offset, 16)
									+ data_length + 1);
							if (offset.length() < 4) {
								offset = fix.substring(0, fix.length() - offset.length())
										+ offset;
							}

						} else {
							StringBuffer sb = new StringBuffer();
							System.out.println("data_length = " + data_length);
							// With data_length 300, dispatch is 45; the first read takes 255 bytes
							// at 0003, the second takes 2e (46) bytes at 0003 + 255 = 0102, and
							// offset moves to 0003 + 301 = 0130. That is the same data_length + 1
							// total as the short branch.
							int dispatch = data_length - FF; // 多的字节个数
							System.out.println("3: " + offset);
							byte[] command211 = Util.HexString2Bytes("00B0" + offset + "FF");
							capdu.setLength(0);
							capdu.append(command211);
							System.out.println(HexString.hexify(command211));
							rapdu = ptcs.sendCommandAPDU(capdu);
							System.out.println("result=====" + HexString.hexify(rapdu.sw1())
									+ HexString.hexify(rapdu.sw2()));
							System.out.println("result=====" + Util.toHexString(rapdu.data()));
							sb.append(Util.toHexString(rapdu.data()));

							// The second read starts right after the first 255 bytes and is padded
							// to four hex digits like offset.
							int tmp1 = Integer.parseInt(offset, 16) + 255;
							String str = Integer.toHexString(tmp1);
							// 偏移量补0
							if (str.length() < 4) {
								str = fix.substring(0, fix.length() - str.length()) + str;
							}
							byte[] command212 = Util.HexString2Bytes("00B0" + str
									+ String.format("%02x", dispatch + 1));
							capdu.setLength(0);
							capdu.append(command212);
							System.out.println(HexString.hexify(command212));
							rapdu = ptcs.sendCommandAPDU(capdu);
							System.out.println("result=====" + HexString.hexify(rapdu.sw1())
									+ HexString.hexify(rapdu.sw2()));
							System.out.println("result=====" + Util.toHexString(rapdu.data()));
							sb.append(Util.toHexString(rapdu.data()));
							System.out.println("sb = " + sb.toString());
							System.out.println("SB 长度 ： " + sb.toString().length());
							offset = Integer.toHexString(Integer.parseInt(offset, 16)
									+ data_length + 1);
							if (offset.length() < 4) {
								offset = fix.substring(0, fix.length() - offset.length())
										+ offset;
							}
							// The header is already in sbm, so the two body parts follow it in a
							// single list entry.
							sbm.append(sb.toString());
							al2.add(sbm.toString());

						}
					} else {
						break;
					}
				}
				System.out.println(al2);
				System.out.println(al2.size());

			}

		} catch (OpenCardException ex) {
			// OpenCard failures are only printed; the list gathered up to that point is still
			// returned.
			ex.printStackTrace();

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs on every exit, including the null return when no card came, so the
				// framework started above is always stopped.
				SmartCard.shutdown();
			} catch (CardTerminalException e) {
				e.printStackTrace();
			}

		}
		return al2;
	}

	/**
	 * 读取发票记录并打印发票信息。每条记录跳过3字节的记录头后依次为:
	 * 开票日期(4字节)、发票类型(1)、发票号码(4)、合计金额(4)、税控码(8)、
	 * 原发票号码(4)、发票代码(10)、付款单位(40)、收款员(100)、项目数(1)。
	 */
	public static void main(String[] args) {
		ArrayList result = readEF10();
		// null: no card came, which readEF10 has said
		if (result == null) {
			return;
		}
		// 循环打印发票信息
		Iterator iter = result.iterator();
		while (iter.hasNext()) {
			String tmp1 = (String) iter.next();
			System.out.println(tmp1);
			System.out.println(tmp1.length());
			// Drops the 6 hex characters of the 3-byte header. All positions below count hex
			// characters, two per byte, so the byte sizes in the comment above double here.
			String sub_data = tmp1.substring(6);
			// 开票日期
			String kprq = sub_data.substring(0, 8);
			System.out.println(kprq);

			DecimalFormat format = new DecimalFormat("00");
			// The packed date keeps the year in bits 20 and up, the month in bits 16 to 19, and
			// the day in bits 11 to 15, each padded to two digits. For 0x01456000 this prints
			// "20" + "20" + "05" + "12" = "20200512".
			int yy = Integer.valueOf(kprq, 16);
			// mm drops the year bits and dd drops the month bits, so each division below yields a
			// single field; bits under 11 are not printed.
			int mm = yy % (1024 * 1024);
			int dd = mm % (64 * 1024);
			System.out.println("开票日期:20" + format.format(yy / (1024 * 1024))
					+ format.format(mm / (64 * 1024)) + format.format(dd / (2 * 1024)));

			// 发票类型 1
			System.out.println("开票类型:" + Integer.valueOf(sub_data.substring(8, 10), 16));
			// 发票号码 4
			System.out.println((sub_data.substring(10, 18)));
			// Uses Long so that all 8 hex digits fit, even for values above 7FFFFFFF.
			System.out.println("发票号: " + Long.valueOf(sub_data.substring(10, 18), 16));
			// 合计金额 4
			System.out.println(sub_data.substring(18, 26));
			// The 4-byte amount is in hundredths: 00002710 = 10000 prints 100.0. Integer.valueOf
			// throws NumberFormatException for 8 digits at or above 80000000.
			System.out.println("合计总金额:"
					+ Double.valueOf((Integer.valueOf(sub_data.substring(18, 26), 16)) / 100.0));
			// 税控码 8, 前后各4字节分别转为10位十进制
			DecimalFormat format1 = new DecimalFormat("0000000000");
			String taxcontrollid = sub_data.substring(26, 42);
			System.out.println("taxcontrollid = " + taxcontrollid);
			// Each 4-byte half is padded to 10 decimal digits, the width of the largest unsigned
			// 32-bit value, so the printed code has 20 digits; 000000FF becomes 0000000255.
			String mac = format1.format(Long.valueOf(taxcontrollid.substring(0, 8), 16));
			String num = format1.format(Long.valueOf(taxcontrollid.substring(8), 16));
			System.out.println("十进制税控码长度:" + (mac.length() + num.length()));

			// The fields after this are the original number in decimal, the code printed as its 20
			// hex characters unchanged, and two text fields turned back into bytes and decoded
			// with the platform default charset.
			System.out.println("税控码:" + mac + num);
			// 原发票号码 4
			System.out.println("原发票号:" + Long.valueOf(sub_data.substring(42, 50), 16));
			// 发票代码 10
			System.out.println("发票代码:" + (sub_data.substring(50, 70)));
			// 付款单位
			System.out.println("付款单位(个人):"
					+ new String(Util.HexString2Bytes(sub_data.substring(70, 150))));
			// 收款员
			System.out.println("收款员:"
					+ new String(Util.HexString2Bytes(sub_data.substring(150, 350))));
			// 项目数
			int projects = Integer.valueOf(sub_data.substring(350, 352), 16);
			// The project count is one byte at hex positions 350 and 351 and is the last field
			// read; anything after it in the record is not printed.
			System.out.println("项目数:" + projects);

			System.out.println("\r\n");
		}
	}
}
