/*
 * Models a project: mRawId from the SoapObject's id, mId from its key with a "P" prefix, plus a
 * name and a lead. getIdentifier returns the prefixed key, the same form Bug stores in mProject.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class Project implements JiraClient.JiraObject<Project> {
    public String mId;
    public String mRawId;
    public String mName;
    public String mLead;

    public Project(String rawId, String id, String name, String lead){
        // Parameter order is rawId first, then the key as id, and getNewInstance passes ID then
        // KEY. For example, key "ABC" gives mId "PABC".
        mId = "P" + id;
        mRawId = rawId;
        mName = name;
        mLead = lead;
    }
    public Project(){}

    @Override
    public String toString() {
        return mRawId + " " + mId + " " + mName + " " + mLead;
    }



    @Override
    public String getIdentifier() {
        return mId;
    }

    @Override
    public Project getNewInstance(SoapObject o) {
        return new Project(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.KEY)),
                StringUtils.getString(o.getProperty(Lowercase.NAME)),
                StringUtils.getString(o.getProperty(Lowercase.LEAD)));
    }
}
