/*
 * Part of the JIRA stand-in (see JiraStandIn): reads SOAP 1.1 rpc/encoded requests and writes the
 * answers, in the form the app's ksoap2 replacement (stubs/ksoap2) reads and writes.
 */
package jirastandin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns a request body into a Call by parsing it as namespace-aware XML, taking the first element
 * under the envelope Body as the op and converting each of that element's children recursively:
 * xsi:nil gives null, an element marked as an encoded array gives a List, a leaf gives its text,
 * and any other element gives a Map keyed by child local name. Answers are built as strings the
 * other way: string, number, date, object, array and nil each render one typed element, response
 * wraps them in the op's Response element, and fault wraps escaped text in a server fault. Times
 * go out in UTC with milliseconds.
 */
class Soap {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String BEANS = "http://beans.soap.rpc.jira.atlassian.com";

    /** A SOAP fault; its text names the JIRA exception class, as the app matches on it. */
    static class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fault(String text) {
            super(text);
        }
    }

    static Fault authentication(String message) {
        return new Fault("com.atlassian.jira.rpc.exception.RemoteAuthenticationException: " + message);
    }

    static Fault permission(String message) {
        return new Fault("com.atlassian.jira.rpc.exception.RemotePermissionException: " + message);
    }

    static Fault validation(String message) {
        return new Fault("com.atlassian.jira.rpc.exception.RemoteValidationException: " + message);
    }

    /** The op's name and its parameters by name: text, null, a List or a Map. */
    static class Call {
        String op;
        final Map<String, Object> params = new LinkedHashMap<>();

        String text(String name) {
            Object value = params.get(name);
            return value == null ? null : value.toString();
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map(String name) {
            return (Map<String, Object>) params.get(name);
        }

        List<?> list(String name) {
            Object value = params.get(name);
            return value == null ? List.of() : (List<?>) value;
        }
    }

    static Call read(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        Element body = (Element) root.getElementsByTagNameNS(ENV, "Body").item(0);
        Element op = children(body).get(0);
        Call call = new Call();
        call.op = op.getLocalName();
        for (Element param : children(op)) {
            call.params.put(param.getLocalName(), value(param));
        }
        return call;
    }

    private static Object value(Element element) {
        if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        List<Element> children = children(element);
        if (!element.getAttributeNS(ENC, "arrayType").isEmpty() || element.getAttributeNS(XSI, "type").endsWith(":Array")) {
            List<Object> list = new ArrayList<>();
            for (Element child : children) {
                list.add(value(child));
            }
            return list;
        }
        if (children.isEmpty()) {
            return element.getTextContent();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : children) {
            map.put(child.getLocalName(), value(child));
        }
        return map;
    }

    private static List<Element> children(Node parent) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
                + "\" xmlns:soapenc=\"" + ENC + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI
                + "\" xmlns:ns2=\"" + BEANS + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    static String response(String op, String returned) {
        return envelope("<ns1:" + op + "Response soapenv:encodingStyle=\"" + ENC + "\" xmlns:ns1=\"urn:jira\">"
                + (returned == null ? "" : returned) + "</ns1:" + op + "Response>");
    }

    static String fault(String text) {
        return envelope("<soapenv:Fault><faultcode>soapenv:Server.userException</faultcode><faultstring>"
                + escape(text) + "</faultstring></soapenv:Fault>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String string(String name, String value) {
        return value == null ? nil(name) : "<" + name + " xsi:type=\"xsd:string\">" + escape(value) + "</" + name + ">";
    }

    static String number(String name, long value) {
        return "<" + name + " xsi:type=\"xsd:long\">" + value + "</" + name + ">";
    }

    static String date(String name, Long millis) {
        return millis == null ? nil(name) : "<" + name + " xsi:type=\"xsd:dateTime\">" + dateTime(millis, "'Z'") + "</" + name + ">";
    }

    /** UTC time with milliseconds and the given zone suffix pattern. */
    static String dateTime(long millis, String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS" + zone);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String nil(String name) {
        return "<" + name + " xsi:nil=\"true\"/>";
    }

    static String object(String name, String type, String... fields) {
        return "<" + name + " xsi:type=\"ns2:" + type + "\">" + String.join("", fields) + "</" + name + ">";
    }

    static String array(String name, String type, List<String> items) {
        return "<" + name + " xsi:type=\"soapenc:Array\" soapenc:arrayType=\"" + type + "[" + items.size() + "]\">"
                + String.join("", items) + "</" + name + ">";
    }

    static long parseDate(String text) throws java.text.ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        return format.parse(text).getTime();
    }
}
