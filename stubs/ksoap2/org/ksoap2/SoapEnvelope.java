/*
 * Stand-in for ksoap2 (served by no registry): SOAP 1.1 rpc/encoded envelopes, with only the
 * members this app calls.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    /** The body's first element as read from the answer: a SoapFault, or the op's response. */
    public Object bodyIn;
    /** The op to send. */
    public Object bodyOut;

    /**
     * The version is only stored; the four namespaces stay fixed, whereas ksoap2 picks its schema
     * and envelope namespaces from the version.
     */
    public SoapEnvelope(int version) {
        this.version = version;
    }
}
