/*
 * Stand-in for ksoap2 (served by no registry): writes the request envelope in SOAP 1.1
 * rpc/encoded form and reads the answer back into SoapPrimitive, SoapObject and Vector values.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * @return the op's return value, or null for an op that returns nothing
     * @throws SoapFault when the answer was a fault
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    /** The whole request document. */
    public String write() {
        SoapObject op = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<soapenv:Envelope xmlns:soapenv=\"").append(ENV).append("\" xmlns:soapenc=\"").append(ENC)
                .append("\" xmlns:xsd=\"").append(XSD).append("\" xmlns:xsi=\"").append(XSI).append("\">");
        sb.append("<soapenv:Body soapenv:encodingStyle=\"").append(ENC).append("\">");
        sb.append("<n0:").append(op.getName()).append(" xmlns:n0=\"").append(escape(op.getNamespace())).append("\">");
        writeProperties(sb, op);
        sb.append("</n0:").append(op.getName()).append(">");
        return sb.append("</soapenv:Body></soapenv:Envelope>").toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            writeValue(sb, object.getPropertyName(i), object.getProperty(i));
        }
    }

    private static void writeValue(StringBuilder sb, String name, Object value) {
        sb.append("<").append(name);
        if (value == null) {
            sb.append(" xsi:nil=\"true\"/>");
            return;
        }
        if (value instanceof SoapObject) {
            SoapObject object = (SoapObject) value;
            // A nested structure's type always gets the op's prefix n0, whatever its own
            // namespace; ksoap2 types it in the object's own namespace.
            sb.append(" xsi:type=\"n0:").append(object.getName()).append("\">");
            writeProperties(sb, object);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            sb.append(" xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xsd:anyType[").append(list.size()).append("]\">");
            for (Object item : list) {
                writeValue(sb, "item", item);
            }
        } else {
            // Any value that is not a structure, list or null is written as text from toString();
            // ksoap2 throws "Cannot serialize" for a class it has no mapping or marshal for.
            sb.append(" xsi:type=\"xsd:").append(typeOf(value)).append("\">").append(escape(text(value)));
        }
        sb.append("</").append(name).append(">");
    }

    private static String typeOf(Object value) {
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        // Calendar and Date are sent as UTC dateTime with nothing registered, whereas ksoap2
        // handles Date only after MarshalDate is registered.
        if (value instanceof Calendar || value instanceof Date) return "dateTime";
        return "string";
    }

    private static String text(Object value) {
        Date date = value instanceof Calendar ? ((Calendar) value).getTime() : value instanceof Date ? (Date) value : null;
        if (date == null) {
            return value.toString();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads the answer's Body element into bodyIn. */
    public void parseBody(Element body) {
        Element first = firstChild(body);
        if (first == null) {
            bodyIn = null;
        } else if ("Fault".equals(first.getLocalName())) {
            // Only faultcode and faultstring are kept, whereas ksoap2 also reads faultactor and
            // detail.
            bodyIn = new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"));
        } else {
            bodyIn = readObject(first, first.getLocalName());
        }
    }

    /**
     * href and id references are not followed, so an untyped, empty multiRef pointer reads as a
     * primitive with empty text; ksoap2 resolves it to the referenced element.
     */
    private static Object read(Element element) {
        if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        String type = element.getAttributeNS(XSI, "type");
        String typeName = type.substring(type.indexOf(':') + 1);
        if (!element.getAttributeNS(ENC, "arrayType").isEmpty() || "Array".equals(typeName)) {
            Vector<Object> vector = new Vector<Object>();
            for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
                vector.add(read(child));
            }
            return vector;
        }
        String typeSpace = type.isEmpty() ? XSD : element.lookupNamespaceURI(type.substring(0, Math.max(0, type.indexOf(':'))));
        if (firstChild(element) == null && XSD.equals(typeSpace)) {
            return new SoapPrimitive(XSD, type.isEmpty() ? "string" : typeName, element.getTextContent());
        }
        return readObject(element, typeName.isEmpty() ? element.getLocalName() : typeName);
    }

    private static SoapObject readObject(Element element, String name) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), name);
        for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static String childText(Element parent, String name) {
        for (Element child = firstChild(parent); child != null; child = nextSibling(child)) {
            if (name.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        return "";
    }

    static Element firstChild(Node parent) {
        Node node = parent.getFirstChild();
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Element nextSibling(Node node) {
        node = node.getNextSibling();
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
