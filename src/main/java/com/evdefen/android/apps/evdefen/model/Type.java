/*
 * Models an issue type as an id and a name. The three-argument constructor, used by
 * getNewInstance, also passes the icon address to StringUtils.downloadAndSaveFile, while the
 * no-argument constructor saves nothing.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class Type implements JiraClient.JiraObject<Type>{
    public String mId;
    public String mName;

    public Type(){}

    public Type(String id, String name, String icon) {
        mId = id;
        mName = name;
        // The file name is "type" plus the id, so id "4" saves as "type4".
        StringUtils.downloadAndSaveFile(icon, Lowercase.TYPE + id);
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
    public Type getNewInstance(SoapObject o) {
        return new Type(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.NAME)),
                StringUtils.getString(o.getProperty(Lowercase.ICON)));

    }
}
