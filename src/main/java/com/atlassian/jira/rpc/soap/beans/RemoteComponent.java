/*
 * Names one component by id, so that it can go into an issue's components list.
 */
package com.atlassian.jira.rpc.soap.beans;

public class RemoteComponent extends RemoteGeneric {
	public RemoteComponent(String id) {
		super("RemoteComponent", id);
	}
}
