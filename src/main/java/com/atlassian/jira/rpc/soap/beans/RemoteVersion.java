/*
 * Names one version by id, for an issue's fix or affects version lists.
 */
package com.atlassian.jira.rpc.soap.beans;

public class RemoteVersion extends RemoteGeneric {
	public RemoteVersion(String id) {
		super("RemoteVersion", id);
	}
}
