/*
 * Checked exception for failed remote calls, built from a causing exception or a message; the
 * other connect exceptions extend it.
 */
package com.evdefen.android.apps.evdefen.connect;

public class RemoteException extends Exception {
	private static final long serialVersionUID = -8376241052034553718L;

	public RemoteException(Exception e) {
		super(e);
	}

	public RemoteException(String string) {
		super(string);
	}
}
