/*
 * Models an issue resolution as an id and a name, built by getNewInstance from a SoapObject's id
 * and name properties. Its identifier is the unprefixed id.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class Resolution implements JiraClient.JiraObject<Resolution>{
    public String mId;
    public String mName;

    public Resolution(){}

    public Resolution(String id, String name){
        mId = id;
        mName = name;
    }

    @Override
    public String toString(){
        return mId + " " + mName;
    }

    @Override
    public String getIdentifier() {
        return mId;
    }

    @Override
    public Resolution getNewInstance(SoapObject o) {
        return new Resolution(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.NAME)));
    }
}
