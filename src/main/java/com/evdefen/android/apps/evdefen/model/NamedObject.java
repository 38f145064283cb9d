/*
 * A generic id and name pair built by getNewInstance from a SoapObject's id and name properties.
 * Its identifier is the raw id, the same shape as Component, CustomField and Resolution.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class NamedObject implements JiraClient.JiraObject<NamedObject>{
    public String mId;
    public String mName;

    public NamedObject(){}

    public NamedObject(String id, String name) {
        mId = id;
        mName = name;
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
    public NamedObject getNewInstance(SoapObject o) {
        return new NamedObject(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.NAME)));
    }
}
