/*
 * Models a saved search filter with an "F"-prefixed id, a name and a total count. getNewInstance
 * builds one from a SoapObject's id and name.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class Filter implements JiraClient.JiraObject<Filter>
{
    public Filter(){}

    @Override
    public Filter getNewInstance(SoapObject value) {
        return new Filter(StringUtils.getString(value.getProperty(Lowercase.ID)),
                StringUtils.getString(value.getProperty(Lowercase.NAME)));
    }

    public String mId;
    public String mName;
    public int mTotal;

    public Filter(String id, String name)
    {
        // For example, id "10" gives "F10", which cannot equal a "P"-prefixed Project id.
        mId = "F" + id;
        mName = name;
        // Starts at -1 rather than 0, so it differs from a real count of zero.
        mTotal = -1;
    }

    @Override
    public String getIdentifier() {
        return mId;
    }
}
