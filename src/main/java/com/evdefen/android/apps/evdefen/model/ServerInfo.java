/*
 * Holds server details as string entries in mData, keyed by server, time, "timezone-v1" and
 * version. getNewInstance reads the base URL, the version and a time nested inside a serverTime
 * child object, and the base URL becomes the identifier.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Camelcase;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class ServerInfo implements JiraClient.JiraObject<ServerInfo>
{
    public HashMap<String, String> mData;

    public ServerInfo(){
        mData = new HashMap<String, String>();
    }
    public ServerInfo(String server, String time, String version){
        mData = new HashMap<String, String>();
        mData.put(Lowercase.SERVER, server);
        mData.put(Lowercase.TIME, time);
        // Keeps the last five characters of the time text, so a time ending "+0200" stores
        // "+0200". time must be non-null and at least five characters long.
        mData.put("timezone-v1", time.substring(time.length() - 5));
        mData.put(Lowercase.VERSION, version);
    }

    @Override
    public String getIdentifier() {
        return mData.get(Lowercase.SERVER);
    }

    @Override
    public ServerInfo getNewInstance(SoapObject o) {

        Object serverTime = o.getProperty(Camelcase.SERVER_TIME);
        String time = null;
        // The time sits one level down, in a serverTime property of the serverTime object. Any
        // other shape leaves time null.
        if (serverTime instanceof SoapObject)
        {
            time = StringUtils.getString(((SoapObject)serverTime).getProperty(Camelcase.SERVER_TIME));
        }
        return new ServerInfo(
            StringUtils.getString(o.getProperty(Camelcase.BASE_URL)),
            time,
            StringUtils.getString(o.getProperty(Lowercase.VERSION)));
    }
}
