package com.pelnobex.campusm.connection;

import android.content.Context;
import android.util.Base64;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Calls the XML web services: the request document is posted inside a SOAP 1.1 envelope and the
 * reply is turned into nested maps (see parsedom4jXMLDoc). callService() returns the contents of
 * the reply's Body: { "&lt;op&gt;Response" : {...} } or { "returnStatus" : {type, desc} }; a SOAP
 * Fault gives { "returnStatus" : ... } when its detail holds one, else { "faultstring" : text },
 * and so does a failed connection. It never returns null.
 */
public class ServiceConnect {

	private static final String TAG = "SERVICE";
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	public cmApp app;
	public Document dom4jpayload;
	/** The request as sent, envelope included. */
	public String payload;
	public String url;
	public String basicAuthUser;
	public String basicAuthPassword;
	/** When proxyUrl is set the request goes there, naming the real service in the proxyAddress header. */
	public String proxyAddress;
	public String proxyKey;
	public String proxyUrl;
	public boolean uniProxy;

	/**
	 * Posts dom4jpayload to url. Blocks: call it off the UI thread.
	 */
	public HashMap<String, Object> callService() {
		return post(url, dom4jpayload.getRootElement());
	}

	/**
	 * Posts the xml of one request element (e.g. a queued item's compileRequest) to endpoint.
	 */
	public HashMap<String, Object> callService(Context context, String endpoint, String xml) {
		try {
			return post(endpoint, DocumentHelper.parseText(xml).getRootElement());
		} catch (Exception e) {
			return fault(e);
		}
	}

	/**
	 * Asks the PC availability service (its details in sitem) for the live notes of its locations.
	 * Returns locRef → note; throws with the service's message when it answers with an error.
	 */
	public HashMap<String, String> callPCAvailabilityService(HashMap<String, String> sitem) throws Exception {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(new QName("pcAvailabilityRequest", new Namespace("", "http://campusm.gw.com/campusm")));
		NetworkHelper.createdom4jElementWithContent(root, "username", sitem.get("username"));
		NetworkHelper.createdom4jElementWithContent(root, "password", sitem.get("password"));
		dom4jpayload = document;

		HashMap<String, Object> result = callService();
		if (result.get("faultstring") != null) {
			throw new Exception((String) result.get("faultstring"));
		}
		if (result.get("returnStatus") != null) {
			throw new Exception(((HashMap<String, String>) result.get("returnStatus")).get("desc"));
		}
		HashMap<String, String> notes = new HashMap<String, String>();
		HashMap<String, Object> response = (HashMap<String, Object>) result.get("pcAvailabilityResponse");
		if (response != null && response.get("locations") != null) {
			// One location comes back as {location:{…}}, several as a list.
			ArrayList<Object> locations = new ArrayList<Object>();
			if (response.get("locations") instanceof ArrayList) {
				locations = (ArrayList<Object>) response.get("locations");
			} else {
				locations.add(((HashMap<String, Object>) response.get("locations")).get("location"));
			}
			for (Object o : locations) {
				HashMap<String, Object> location = (HashMap<String, Object>) o;
				notes.put((String) location.get("locRef"), (String) location.get("note"));
			}
		}
		return notes;
	}

	/**
	 * Turns a parsed XML document into { rootName : contents }, names without prefixes: an
	 * element holding elements becomes a HashMap (or an ArrayList when its first two children
	 * share a name), any other element its text. The rules are NetworkHelper.dom4jExploreSerialisedXML's,
	 * run on a plain copy of the tree (no namespaces, no whitespace between elements), since that
	 * walker takes a namespace declaration or indentation for the element's text.
	 */
	public static HashMap<String, Object> parsedom4jXMLDoc(Document document) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		Element holder = DocumentHelper.createElement("document");
		holder.add(plainCopy(document.getRootElement()));
		NetworkHelper.dom4jExploreSerialisedXML(holder, result, false);
		return result;
	}

	private static Element plainCopy(Element element) {
		Element copy = DocumentHelper.createElement(element.getName());
		if (element.elements().isEmpty()) {
			copy.setText(element.getText());
		} else {
			for (Element child : element.elements()) {
				copy.add(plainCopy(child));
			}
		}
		return copy;
	}

	private HashMap<String, Object> post(String endpoint, Element request) {
		Document envelope = DocumentHelper.createDocument();
		Element body = envelope.addElement(new QName("Envelope", new Namespace("soapenv", SOAP_NS)))
				.addElement(new QName("Body", new Namespace("soapenv", SOAP_NS)));
		body.add(request.createCopy());
		payload = envelope.asXML();

		String target = endpoint;
		if (proxyUrl != null && !proxyUrl.equals("")) {
			target = proxyUrl;
		}
		Dbg.d(TAG, "POST " + target + " : " + payload);
		try {
			HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(target, "POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"\"");
			if (basicAuthUser != null && !basicAuthUser.equals("")) {
				String credentials = basicAuthUser + ":" + (basicAuthPassword == null ? "" : basicAuthPassword);
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			if (!target.equals(endpoint)) {
				connection.setRequestProperty("proxyAddress", proxyAddress != null && !proxyAddress.equals("") ? proxyAddress : endpoint);
				if (proxyKey != null) connection.setRequestProperty("proxyKey", proxyKey);
			}
			OutputStream out = connection.getOutputStream();
			out.write(payload.getBytes("UTF-8"));
			out.close();

			InputStream in;
			try {
				in = HttpClientGenerator.openConnectionCheckRedirects(connection);
			} catch (IOException e) {
				// SOAP faults come with status 500: their envelope is in the error stream.
				in = connection.getErrorStream();
				if (in == null) throw e;
			}
			String reply = NetworkHelper.convertStreamToString(in);
			Dbg.d(TAG, "Reply: " + reply);
			return readReply(reply);
		} catch (Exception e) {
			return fault(e);
		}
	}

	private HashMap<String, Object> readReply(String reply) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setMergeAdjacentText(true);
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		HashMap<String, Object> result = parsedom4jXMLDoc(reader.read(new StringReader(reply)));
		if (result.containsKey("Envelope")) {
			result = (HashMap<String, Object>) result.get("Envelope");
		}
		if (result.containsKey("Body")) {
			result = (HashMap<String, Object>) result.get("Body");
		}
		if (result.get("Fault") instanceof HashMap) {
			HashMap<String, Object> fault = (HashMap<String, Object>) result.get("Fault");
			result = new HashMap<String, Object>();
			if (fault.get("detail") instanceof HashMap && ((HashMap<String, Object>) fault.get("detail")).get("returnStatus") != null) {
				result.put("returnStatus", ((HashMap<String, Object>) fault.get("detail")).get("returnStatus"));
			} else {
				result.put("faultstring", fault.get("faultstring") == null ? "" : fault.get("faultstring"));
			}
		}
		return result;
	}

	private HashMap<String, Object> fault(Exception e) {
		Dbg.e(TAG, "Service call failed: " + e);
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("faultstring", String.valueOf(e.getMessage()));
		return result;
	}
}
