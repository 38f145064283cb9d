/*
 * Remote failure thrown when the SOAP error text names the remote authentication exception, built
 * from a cause or a message.
 */
package com.evdefen.android.apps.evdefen.connect;

public class SessionTimedOutException extends RemoteException {
	private static final long serialVersionUID = -8376241052034553718L;

	public SessionTimedOutException(Exception e) {
		super(e);
	}

	public SessionTimedOutException(String string) {
		super(string);
	}
}
