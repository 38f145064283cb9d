/*
 * Remote failure thrown when the server does not offer the requested operation, built from a cause
 * or a message.
 */
package com.evdefen.android.apps.evdefen.connect;

public class NoSuchOperationException extends RemoteException {
	private static final long serialVersionUID = -8376241052034553718L;

	public NoSuchOperationException(Exception e) {
		super(e);
	}

	public NoSuchOperationException(String string) {
		super(string);
	}
}
