/*
 * callEx writes the whole methodCall into a string with serialize, sends it in one POST with post,
 * and reads the reply with parseResponse and parseValue. Those two walk the DOM through child and
 * sibling. Only the URI is kept between calls, and each call opens its own connection. Any
 * failure, whether network, HTTP status, XML parsing or a server fault, leaves callEx as a
 * RemoteException.
 */
package com.evdefen.android.apps.evdefen.xmlrpc;

import com.evdefen.android.apps.evdefen.connect.RemoteException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML-RPC client: posts a methodCall and reads the methodResponse. Strings, numbers, booleans,
 * dates, byte arrays, maps, lists and arrays go both ways; a fault becomes a RemoteException.
 */
public class XmlRpcClient {
	/**
	 * The pattern has no zone, so dates are written and read in the device's default time zone:
	 * eight digits of year, month and day, a T, then the time.
	 */
	private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

	private final URI mUri;

	public XmlRpcClient(URI uri) {
		mUri = uri;
	}

	public Object callEx(String method, Object[] params) throws RemoteException {
		try {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
			sb.append(escape(method)).append("</methodName><params>");
			// Params go out in array order, each wrapped in a param element.
			for (Object param : params) {
				sb.append("<param>");
				serialize(sb, param);
				sb.append("</param>");
			}
			sb.append("</params></methodCall>");
			// The text is encoded as UTF-8 to match the declaration at its start.
			return parseResponse(post(sb.toString().getBytes("UTF-8")));
		} catch (XmlRpcException e) {
			// Errors this class raises itself keep only their message.
			throw new RemoteException(e.getMessage());
		} catch (Exception e) {
			// Anything else, such as an IOException or a parser error, is wrapped whole.
			throw new RemoteException(e);
		}
	}

	private byte[] post(byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) mUri.toURL().openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml");
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		int status = connection.getResponseCode();
		// Any status other than 200 throws before the body is read, so an error page never reaches
		// the XML parser.
		if (status != HttpURLConnection.HTTP_OK) {
			throw new XmlRpcException("HTTP status code: " + status + " != " + HttpURLConnection.HTTP_OK);
		}
		InputStream in = connection.getInputStream();
		byte[] answer = in.readAllBytes();
		in.close();
		return answer;
	}

	private static void serialize(StringBuilder sb, Object value) {
		sb.append("<value>");
		// Unwrapped first, so whatever getSerializable returns, even a Calendar or null, goes
		// through the checks below.
		if (value instanceof XMLRPCSerializable) {
			value = ((XMLRPCSerializable) value).getSerializable();
		}
		if (value instanceof Calendar) {
			// A Calendar becomes a Date so that it shares the dateTime branch.
			value = ((Calendar) value).getTime();
		}
		if (value == null) {
			sb.append("<nil/>");
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// Integer, Short and Byte all fit in i4.
			sb.append("<i4>").append(value).append("</i4>");
		} else if (value instanceof Double || value instanceof Float || value instanceof Long) {
			sb.append("<double>").append(value).append("</double>");
		} else if (value instanceof Boolean) {
			// True is written as 1 and false as 0.
			sb.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
		} else if (value instanceof Date) {
			sb.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT).format((Date) value)).append("</dateTime.iso8601>");
		} else if (value instanceof byte[]) {
			// Uses the standard Base64 alphabet, with no line breaks.
			sb.append("<base64>").append(java.util.Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>");
		} else if (value instanceof Map) {
			sb.append("<struct>");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys are written by toString and escaped, so keys that aren't strings are sent
				// as their text.
				sb.append("<member><name>").append(escape(entry.getKey().toString())).append("</name>");
				serialize(sb, entry.getValue());
				sb.append("</member>");
			}
			sb.append("</struct>");
		} else if (value instanceof List || value instanceof Object[]) {
			sb.append("<array><data>");
			// A List and an Object array give the same XML, with items serialized in order and
			// nested as deep as the values go.
			for (Object item : value instanceof List ? (List<?>) value : java.util.Arrays.asList((Object[]) value)) {
				serialize(sb, item);
			}
			sb.append("</data></array>");
		} else {
			// Anything else, such as a String or a Character, goes out as its escaped toString.
			sb.append("<string>").append(escape(value.toString())).append("</string>");
		}
		sb.append("</value>");
	}

	private static String escape(String text) {
		// The & is replaced first; otherwise the & of "&lt;" would itself be escaped. E.g. "a<b&c"
		// becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Object parseResponse(byte[] answer) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getDocumentElement();
		// With no name given, child returns the first element and skips the whitespace text
		// between tags: either fault or params.
		Element first = child(root, null);
		if (first == null) {
			throw new XmlRpcException("Empty methodResponse");
		}
		if ("fault".equals(first.getTagName())) {
			// A fault's value is a struct whose faultString and faultCode go into the message,
			// e.g. "XMLRPC Fault: No such issue [code 0]".
			Map<?, ?> fault = (Map<?, ?>) parseValue(child(first, "value"));
			throw new XmlRpcException("XMLRPC Fault: " + fault.get("faultString") + " [code " + fault.get("faultCode") + "]");
		}
		// Only the first param's value is read.
		Element value = child(child(first, "param"), "value");
		return parseValue(value);
	}

	private static Object parseValue(Element value) throws Exception {
		Element typed = child(value, null);
		if (typed == null) {
			// A value with no type element is a string and keeps its whitespace; typed values are
			// trimmed first.
			return value.getTextContent();
		}
		String type = typed.getTagName();
		String text = typed.getTextContent().trim();
		if (type.equals("i4") || type.equals("int")) {
			return Integer.valueOf(text);
		} else if (type.equals("i8")) {
			return Long.valueOf(text);
		} else if (type.equals("double")) {
			return Double.valueOf(text);
		} else if (type.equals("boolean")) {
			// Only "1" is true.
			return text.equals("1");
		} else if (type.equals("dateTime.iso8601")) {
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		} else if (type.equals("base64")) {
			// The MIME decoder accepts line breaks inside the text.
			return java.util.Base64.getMimeDecoder().decode(text);
		} else if (type.equals("nil")) {
			return null;
		} else if (type.equals("struct")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// sibling doesn't check names, so every following element counts as a member; a
			// repeated name keeps the last value.
			for (Element member = child(typed, "member"); member != null; member = sibling(member)) {
				map.put(child(member, "name").getTextContent(), parseValue(child(member, "value")));
			}
			return map;
		} else if (type.equals("array")) {
			ArrayList<Object> list = new ArrayList<Object>();
			// An empty data element has no first value, so the loop doesn't run and an empty array
			// comes back.
			for (Element item = child(child(typed, "data"), "value"); item != null; item = sibling(item)) {
				list.add(parseValue(item));
			}
			// Arrays come back as Object[], not as a List.
			return list.toArray();
		}
		// An unknown type tag yields its text, untrimmed.
		return typed.getTextContent();
	}

	/** The first child element, of the given name when one is given. */
	private static Element child(Node parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Only Element nodes count, so text, comment and whitespace nodes are skipped.
			if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
				return (Element) node;
			}
		}
		return null;
	}

	private static Element sibling(Node node) {
		// Starts after the given node and returns the next element, whatever its name, or null.
		for (node = node.getNextSibling(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}
}
