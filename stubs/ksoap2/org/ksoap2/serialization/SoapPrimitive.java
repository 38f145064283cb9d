/*
 * Stand-in for ksoap2 (served by no registry): a simple value read from SOAP, with its type name.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    /** The XML Schema type, e.g. "string" or "base64Binary". */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}
