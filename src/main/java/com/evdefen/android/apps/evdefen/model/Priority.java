/*
 * Models an issue priority as an id and a name. The three-argument constructor, which
 * getNewInstance uses, also passes the icon address to StringUtils.downloadAndSaveFile. Building a
 * Priority that way therefore saves an icon, while the no-argument constructor does not.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class Priority implements JiraClient.JiraObject<Priority>{
    public String mId;
    public String mName;

    public Priority(){}

    public Priority(String id, String name, String icon) {
        mId = id;
        mName = name;
        // The file name is "priority" plus the id, so id "3" saves as "priority3" and a repeated
        // id reuses the same name.
        StringUtils.downloadAndSaveFile(icon, Lowercase.PRIORITY + id);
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
    public Priority getNewInstance(SoapObject o) {
        return new Priority(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.NAME)),
                StringUtils.getString(o.getProperty(Lowercase.ICON)));
    }
}
