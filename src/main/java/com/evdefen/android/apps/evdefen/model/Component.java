/*
 * Models an issue component as an id and a name. getNewInstance builds one from a SoapObject's id
 * and name properties, and Bug joins its components' names into one string.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class Component implements JiraClient.JiraObject<Component>
{
    public String mId;
    public String mName;

    public Component(){}
    public Component(String id, String name){
        mId = id;
        mName = name;
    }

    @Override
    public String toString(){
        return mId + " " + mName;
    }

    /**
     * Returns the raw id with no prefix, unlike Project and Filter.
     */
    @Override
    public String getIdentifier() {
        return mId;
    }

    @Override
    public Component getNewInstance(SoapObject o) {
        return new Component(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.NAME)));
    }
}
