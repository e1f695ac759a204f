/*
 * Queries card and declare-back servlets on one server by posting a serialized HashMap of named
 * arguments and deserializing a HashMap reply. doQuery and doDeclareBackQuery each build their
 * argument map, join the base URL with their servlet path, get a configured connection from
 * getServletConnection, write and close the request body, then read one object from the response.
 * Any exception is printed and the method returns null. The base URL is fixed by the first
 * getInstance call.
 */
package com.fentara.web.applet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class CallQuery {
	private String servlet_Path = "/QueryCardInfoServlet";
	private String servlet_Path1 = "/DeclareBackQueryServlet";
	private String serverurl = null;
	private static CallQuery instance;

	private CallQuery(String url) {
		serverurl = url;
	}

	/**
	 * Later calls return the existing instance and do not use serverUrl.
	 */
	public static CallQuery getInstance(String serverUrl) {
		if (instance == null) {
			instance = new CallQuery(serverUrl);
		}
		return instance;
	}

	public HashMap doQuery(String taxpayerno) {
		HashMap args = new HashMap();

		// A null taxpayer number is still stored, since HashMap accepts null values, and is sent
		// as is.
		args.put("TAXPAYER_NO", taxpayerno);
		try {
			String webResetServerStr = serverurl + servlet_Path;
			// With the print inside getServletConnection, the address goes to standard output
			// twice per request.
			System.out.println("===============================" + webResetServerStr);
			URLConnection con = getServletConnection(webResetServerStr);

			ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());

			oos.writeObject(args);
			oos.flush();
			oos.close();

			InputStream instr = con.getInputStream();

			ObjectInputStream inputFromServlet = new ObjectInputStream(instr);

			// A reply that is not a HashMap raises ClassCastException, which the catch turns into
			// null.
			HashMap result = (HashMap) inputFromServlet.readObject();

			inputFromServlet.close();

			instr.close();

			return result;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public HashMap doDeclareBackQuery(String taxpayerno, String skkh) {
		HashMap args = new HashMap();

		args.put("TAXPAYER_NO", taxpayerno);
		// Same request shape as doQuery plus this second key, sent to the declare-back servlet
		// instead.
		args.put("SKKH", skkh);
		try {
			String webResetServerStr = serverurl + servlet_Path1;
			System.out.println("===============================" + webResetServerStr);
			URLConnection con = getServletConnection(webResetServerStr);

			ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());

			oos.writeObject(args);
			oos.flush();
			oos.close();

			InputStream instr = con.getInputStream();

			ObjectInputStream inputFromServlet = new ObjectInputStream(instr);

			HashMap result = (HashMap) inputFromServlet.readObject();

			inputFromServlet.close();

			instr.close();

			return result;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Nothing is sent here; the request goes out once the caller writes to the output stream and
	 * then asks for input.
	 */
	public URLConnection getServletConnection(String url) throws MalformedURLException, IOException {
		System.out.println(url);
		URL urlServlet = new URL(url);
		URLConnection con = urlServlet.openConnection();
		con.setUseCaches(true);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setRequestProperty("Content-Type", "application/x-java-serialized-object");

		return con;
	}
}
