/*
 * Models an issue status as an id and a name. The three-argument constructor, used by
 * getNewInstance, also passes the icon address to StringUtils.downloadAndSaveFile, while the
 * no-argument constructor saves nothing.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class Status implements JiraClient.JiraObject<Status>{
    public String mId;
    public String mName;

    public Status(){}

    public Status(String id, String name, String icon) {
        mId = id;
        mName = name;
        // The file name is "status" plus the id, so id "1" saves as "status1".
        StringUtils.downloadAndSaveFile(icon, Lowercase.STATUS + id);
    }

    @Override
    public String toString() {
        return mId + " " + mName;
    }

    @Override
    public String getIdentifier() {
        return mId;
    }

    @Override
    public Status getNewInstance(SoapObject o) {
        return new Status(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.NAME)),
                StringUtils.getString(o.getProperty(Lowercase.ICON)));
    }
}
