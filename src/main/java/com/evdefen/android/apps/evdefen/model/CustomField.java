/*
 * Models a custom field definition, an id paired with a display name, built from a SoapObject by
 * getNewInstance. CustomFieldValue.getName looks these up by id in the stored table to turn a
 * value's field id into a readable name.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class CustomField implements JiraClient.JiraObject<CustomField>{
    
    public String mId;
    public String mName;

    public CustomField(){}

    public CustomField(String id, String name) {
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
    public CustomField getNewInstance(SoapObject o) {
        return new CustomField(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.NAME)));
    }
}
