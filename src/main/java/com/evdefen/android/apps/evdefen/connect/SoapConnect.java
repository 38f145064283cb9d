/*
 * Sends SOAP 1.1 calls through ksoap2 and maps error text onto the connect exceptions. init must
 * run after the postfix and special postfix are set, because it builds the endpoint URL and
 * namespace from them. Operations once reported as unknown are kept in a static set shared by all
 * instances. Later calls to them are then rejected without a network call.
 */
package com.evdefen.android.apps.evdefen.connect;

import android.util.Log;

import java.util.HashSet;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapConnect extends AbstractConnect {

	HttpTransportSE mClient;
	String mNamespace;
	String mSpecialPostfix;

	public SoapConnect(String server) {
		super(server);
	}

	@Override
	public void init() {
		// The endpoint URL includes the special postfix, while the namespace built next does not.
		mClient = new HttpTransportSE(mServer + mPostfix + mSpecialPostfix);

		mNamespace = mServer + mPostfix;
	}

	static HashSet<String> sUnsupported = new HashSet<String>();

	@Override
	public Object method(String op, String[] param, Object[] data)
			throws RemoteException {
		return method(op, param, data, true);
	}

	public Object method(String op, String[] param, Object[] data,
			boolean first) throws RemoteException {
		if (sUnsupported.contains(op)) {
			throw new NoSuchOperationException(
					op
							+ " not supported by your JIRA server. Please update to the latest version.");
		}
		SoapObject request = new SoapObject(mNamespace, op);

		// Pairs names and values by index, so data must be at least as long as param or an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < param.length; ++i) {
			request.addProperty(param[i], data[i]);
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		try {
			mClient.call(op, envelope);
			return envelope.getResponse();
		} catch (final Exception e) {
			// Errors are classified by searching the exception's text, so matching depends on the
			// exact class names and message wording.
			String s = e.toString();

			if (s
					.contains("com.atlassian.jira.rpc.exception.RemoteAuthenticationException")) {
				throw new SessionTimedOutException(e);
			} else if (s.contains("No such operation")) {
				sUnsupported.add(op);
				throw new NoSuchOperationException(
						op
								+ " not supported by your JIRA server. Please update to the latest version.");
			} else if (s
					.contains("javax.net.ssl.SSLException: Not trusted server certificate")) {
				if (first) {
					Log.w("Evdefen-log", "Trying again despite "
							+ e.getMessage(), e);
					// Retries only once: the recursive call passes first as false, so a second
					// certificate failure becomes a plain RemoteException.
					return method(op, param, data, false);
				} else {
					throw new RemoteException(e);
				}
			} else {
				throw new RemoteException(e);
			}
		}
	}

	public void setSpecialPostfix(String string) {
		mSpecialPostfix = string;
	}
}
