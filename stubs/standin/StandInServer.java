// Stand-in for the app's backend web services, which can't be had here: a small HTTP server on
// 127.0.0.1 answering each service the app calls. Every answer is computed from the request and
// the data files beside it (stubs/standin/data/*.json, one an area, merged); updates are kept in memory so that later
// reads see them. Requests are matched on local element names; replies are SOAP 1.1 envelopes.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StandInServer {
	private HttpServer server;
	public final Map<String,Object> data;
	final Services services;

	@SuppressWarnings("unchecked")
	public StandInServer(File dataFolder) throws Exception {
		data = new LinkedHashMap<>();
		File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".json"));
		java.util.Arrays.sort(files);
		for (File f : files) {
			try (FileReader r = new FileReader(f, StandardCharsets.UTF_8)) {
				data.putAll(new Gson().fromJson(r, LinkedHashMap.class));
			}
		}
		services = new Services(this);
	}

	/** Starts on 127.0.0.1 at the given port (0 picks a free one). */
	public static StandInServer start(int port) throws Exception {
		StandInServer s = new StandInServer(new File("stubs/standin/data"));
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Starts the server at the port that res/raw/defaults' baseURL names. */
	public static void main(String[] args) throws Exception {
		Properties defaults = new Properties();
		try (InputStream in = new FileInputStream("src/main/res/raw/defaults")) {
			defaults.load(in);
		}
		String base = defaults.getProperty("baseURL");
		int port = Integer.parseInt(base.replaceAll(".*:(\\d+).*", "$1"));
		start(port);
		System.out.println("stand-in server on " + base);
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String,String> query = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			// SSO services get their request XML in the "xmp" header.
			String xmp = ex.getRequestHeaders().getFirst("xmp");
			if (body.length == 0 && xmp != null) {
				body = xmp.getBytes(StandardCharsets.UTF_8);
			}
			Map<String,Object> request = new HashMap<>();
			String rootName = "";
			if (body.length > 0 && new String(body, StandardCharsets.UTF_8).trim().startsWith("<")) {
				Element root = DocumentHelper.parseText(new String(body, StandardCharsets.UTF_8)).getRootElement();
				root = unwrap(root);
				rootName = root.getName();
				request = toMap(root);
			} else if (body.length > 0) {
				// A body that is not XML (a file upload) is handed on as it is.
				request.put("body", new String(body, StandardCharsets.UTF_8));
			}
			request.putAll(query);
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null) {
				request.put("Cookie", cookie);
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			Services.Reply reply;
			synchronized (this) {
				reply = services.answer(path, rootName, request, auth);
			}
			byte[] out = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", reply.contentType);
			reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
			ex.sendResponseHeaders(reply.status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static Map<String,String> parseQuery(String q) throws Exception {
		Map<String,String> m = new HashMap<>();
		if (q == null) {
			return m;
		}
		for (String pair : q.split("&")) {
			String[] kv = pair.split("=", 2);
			m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return m;
	}

	/** The payload inside a SOAP Envelope/Body, or the element itself. */
	private static Element unwrap(Element e) {
		while (("Envelope".equals(e.getName()) || "Body".equals(e.getName())) && !e.elements().isEmpty()) {
			e = (Element) e.elements().get(0);
		}
		return e;
	}

	/** Children by local name: a leaf is its text, repeated names make a list. */
	@SuppressWarnings("unchecked")
	static Map<String,Object> toMap(Element e) {
		Map<String,Object> m = new LinkedHashMap<>();
		for (Object o : e.elements()) {
			Element c = (Element) o;
			Object v = c.elements().isEmpty() ? c.getTextTrim() : toMap(c);
			Object old = m.get(c.getName());
			if (old == null) {
				m.put(c.getName(), v);
			} else if (old instanceof ListValue) {
				((ListValue) old).add(v);
			} else {
				ListValue l = new ListValue();
				l.add(old);
				l.add(v);
				m.put(c.getName(), l);
			}
		}
		return m;
	}

	static class ListValue extends ArrayList<Object> {
	}

	/** A reply element: a map gives children, a list under a key repeats that element. */
	@SuppressWarnings("unchecked")
	static void write(Element parent, String name, Object value) {
		if (value instanceof List) {
			for (Object item : (List<Object>) value) {
				write(parent, name, item);
			}
			return;
		}
		Element e = parent.addElement(name);
		if (value instanceof Map) {
			for (Map.Entry<String,Object> en : ((Map<String,Object>) value).entrySet()) {
				write(e, en.getKey(), en.getValue());
			}
		} else if (value != null) {
			e.setText(value instanceof Double && ((Double) value) == Math.rint((Double) value)
					? String.valueOf(((Double) value).longValue()) : String.valueOf(value));
		}
	}

	/** A SOAP 1.1 envelope around one element, with no indentation. */
	static String envelope(String name, Object content) {
		Document d = DocumentHelper.createDocument();
		Element body = d.addElement("soap:Envelope", "http://schemas.xmlsoap.org/soap/envelope/")
				.addElement("soap:Body", "http://schemas.xmlsoap.org/soap/envelope/");
		write(body, name, content);
		return d.asXML();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toByteArray();
	}
}
