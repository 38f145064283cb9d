/*
 * Makes XML-RPC calls to the server address plus postfix once init has created the client. Each
 * call name is the XML prefix followed by the operation, and only data is sent, not param.
 */
package com.evdefen.android.apps.evdefen.connect;

import com.evdefen.android.apps.evdefen.xmlrpc.XmlRpcClient;

import java.net.URI;

public class XmlConnect extends AbstractConnect {
	private XmlRpcClient mClient;
	private String mPrefix;

	public XmlConnect(String server) {
		super(server);
	}

	@Override
	public void init() {
		mClient = new XmlRpcClient(URI.create(mServer + mPostfix));
	}

	@Override
	public Object method(String op, String[] param, Object[] data)
			throws RemoteException {
		return mClient.callEx(mPrefix + op, data);
	}

	public void setXmlPrefix(String xmlPrefix) {
		mPrefix = xmlPrefix;
	}
}
