/*
 * Sends Java-serialized objects to invoice servlets under one server base URL and reads serialized
 * replies back over a URLConnection. Each public method joins the base URL with a servlet path,
 * gets a connection from getServletConnection, writes its argument, closes the output, then
 * deserializes the reply. Any exception is printed and turned into a null or false result instead
 * of being thrown. One shared instance holds the base URL, and each call overwrites a field with
 * the address it used.
 */
package com.fentara.web.applet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

public class CallInvoiceData implements Serializable {
	private static final long serialVersionUID = 1171491548796848200L;

	/**
	 * Only configures the connection and sends nothing yet; input and output are both enabled so
	 * one request carries a serialized body and gets one back, and the content type marks the body
	 * as a Java object stream.
	 */
	private URLConnection getServletConnection(String url) throws MalformedURLException, IOException {
		System.out.println(url);
		URL urlServlet = new URL(url);
		URLConnection con = urlServlet.openConnection();
		con.setUseCaches(true);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setRequestProperty("Content-Type", "application/x-java-serialized-object");

		return con;
	}

	/**
	 * Holds just the address of the latest request, since every method overwrites it before
	 * connecting.
	 */
	private String webResetServerStr = null;
	private String query_data_path = "/QueryInvoiceServlet";
	private String change_data_path = "/ChangeInvoiceServlet";
	private String update_data_path = "/UpdateInvoiceStateServlet";
	private String serverurl = "";

	private static CallInvoiceData instance = null;

	private CallInvoiceData(String url) {
		serverurl = url;
	}

	/**
	 * The first call fixes the base URL; later calls return that same object and their argument is
	 * not used.
	 */
	public static CallInvoiceData getInstance(String serverurl) {
		if (instance == null)
			instance = new CallInvoiceData(serverurl);
		return instance;
	}

	public ArrayList queryInvoiceData(ArrayList invoice) {

		// An empty list is still sent; only null skips the request.
		if (invoice == null)
			return null;
		try {
			webResetServerStr = serverurl + query_data_path;

			URLConnection con = getServletConnection(webResetServerStr);

			ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());

			oos.writeObject(invoice);
			oos.flush();
			// The body is written and closed before getInputStream, which is where an HTTP
			// connection sends the request and waits for the reply.
			oos.close();

			InputStream instr = con.getInputStream();

			ObjectInputStream inputFromServlet = new ObjectInputStream(instr);

			// A reply that is not an ArrayList throws ClassCastException, caught below, so the
			// caller gets null.
			ArrayList result = (ArrayList) inputFromServlet.readObject();

			inputFromServlet.close();

			instr.close();

			return result;

		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return null;
	}

	/**
	 * Posts the bare string to the same query servlet as the list overload; null or empty input
	 * returns null without any request.
	 */
	public ArrayList queryInvoiceData(String no) {

		if (no == null || "".equals(no))
			return null;
		try {
			webResetServerStr = serverurl + query_data_path;

			URLConnection con = getServletConnection(webResetServerStr);

			ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());

			oos.writeObject(no);
			oos.flush();
			oos.close();

			InputStream instr = con.getInputStream();

			ObjectInputStream inputFromServlet = new ObjectInputStream(instr);

			ArrayList result = (ArrayList) inputFromServlet.readObject();

			inputFromServlet.close();

			instr.close();

			return result;

		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return null;
	}

	// the count the server answers for the rolls; 0 for no rolls, null when the request failed
	public Integer changeInvoiceData(ArrayList al) {
		// Returns 0 through autoboxing without contacting the server.
		if (al == null || al.isEmpty())
			return 0;
		try {
			webResetServerStr = serverurl + change_data_path;

			URLConnection con = getServletConnection(webResetServerStr);

			ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());

			oos.writeObject(al);
			oos.flush();
			oos.close();

			InputStream instr = con.getInputStream();

			ObjectInputStream inputFromServlet = new ObjectInputStream(instr);

			Integer result = (Integer) inputFromServlet.readObject();

			inputFromServlet.close();

			instr.close();

			return result;

		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return null;
	}

	// false when the request failed
	public boolean updateState(Hashtable ht) {
		try {
			webResetServerStr = serverurl + update_data_path;

			URLConnection con = getServletConnection(webResetServerStr);

			ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());

			oos.writeObject(ht);
			oos.flush();
			oos.close();

			InputStream instr = con.getInputStream();

			// Building this stream reads the serialization header from the reply, so an empty or
			// malformed body throws and gives false; no object after the header is read.
			ObjectInputStream inputFromServlet = new ObjectInputStream(instr);

			inputFromServlet.close();

			instr.close();

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

}
