/*
 * Checked exception for XML-RPC failures, built either from a message or by wrapping another
 * exception.
 */
package com.evdefen.android.apps.evdefen.xmlrpc;

class XmlRpcException extends Exception {

    private static final long serialVersionUID = 7499675036625522379L;

    public XmlRpcException(String mesg) {
        super(mesg);
    }

    public XmlRpcException(Exception e) {
        super(e);
    }
}
