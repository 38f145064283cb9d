/*
 * Base for remote-call connectors: a subclass gets the server address at construction and the
 * postfix through setPostfix, builds its client in init, and doIt hands each call to its method
 * implementation.
 */
package com.evdefen.android.apps.evdefen.connect;

public abstract class AbstractConnect {
	public String mServer;
	protected String mPostfix;

	protected abstract Object method(String op, String[] param, Object[] data)
			throws RemoteException;

	public AbstractConnect(String server) {
		mServer = server;
	}

	public final Object doIt(String op, String[] param, Object[] data)
			throws RemoteException {
		return method(op, param, data);
	}

	public void setPostfix(String postfix) {
		mPostfix = postfix;
	}

	public abstract void init();
}
