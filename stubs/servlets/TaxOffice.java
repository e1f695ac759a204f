/*
 * Stand-in for the tax office's servlets (a server that cannot be had here): one small server on
 * com.sun.net.httpserver, bound to 127.0.0.1, that reads and writes Java-serialized objects under
 * the paths the client code names, keeps what it gets in memory and prints it.
 *   java servlets.TaxOffice PORT
 */
package servlets;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

public class TaxOffice {

	private final Map<Object, Object> cardInfo = new HashMap<>(); // by taxpayer (EF02 NSRWJDM)
	private final Map<Object, Object> declarations = new HashMap<>(); // by card (fiscalno)
	private final ArrayList<String> rolls = new ArrayList<>(); // "code,start,end,volume"
	private final HttpServer server;

	// port 0 takes a free one
	public TaxOffice(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		handle("ReadUserCardServlet", info -> {
			cardInfo.put(((Map<?, ?>) ((Map<?, ?>) info).get("EF02")).get("NSRWJDM"), info);
			return null;
		});
		handle("ReadFiscalCardServlet", info -> null);
		handle("DeclareServlet", declaration -> {
			declarations.put(((Map<?, ?>) declaration).get("fiscalno"), declaration);
			return null;
		});
		handle("QueryCardInfoServlet",
				args -> cardInfo.getOrDefault(((Map<?, ?>) args).get("TAXPAYER_NO"), new HashMap<>()));
		handle("DeclareBackQueryServlet",
				args -> declarations.getOrDefault(((Map<?, ?>) args).get("SKKH"), new HashMap<>()));
		handle("ChangeInvoiceServlet", got -> {
			ArrayList<?> list = (ArrayList<?>) got;
			list.forEach(roll -> rolls.add((String) roll));
			return list.size();
		});
		handle("QueryInvoiceServlet", taxpayer -> new ArrayList<>(rolls));
		handle("UpdateInvoiceStateServlet", got -> {
			Map<?, ?> roll = (Map<?, ?>) got;
			rolls.removeIf(r -> {
				String[] field = r.split(",");
				return field[1].equals(roll.get("startno")) && field[2].equals(roll.get("endno"));
			});
			return null;
		});
		server.start();
	}

	// the answer is written as one object; null answers an empty object stream
	private void handle(String servlet, UnaryOperator<Object> answer) {
		server.createContext("/" + servlet, exchange -> {
			try {
				Object got = new ObjectInputStream(exchange.getRequestBody()).readObject();
				System.out.println(servlet + " got " + got);
				Object reply = answer.apply(got);
				exchange.sendResponseHeaders(200, 0);
				try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
					if (reply != null) {
						out.writeObject(reply);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		TaxOffice office = new TaxOffice(Integer.parseInt(args[0]));
		System.out.println("tax office servlets stand-in at http://127.0.0.1:" + office.getPort());
	}
}
