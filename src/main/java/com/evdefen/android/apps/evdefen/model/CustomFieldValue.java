/*
 * Pairs a custom field id with its list of values read from a SoapObject, and resolves field ids
 * to display names. getName loads the CustomField table from EvdefenApp.sStorage on first use and
 * caches it in sFields. Bug calls getName while building its custom-field text.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Camelcase;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class CustomFieldValue implements JiraClient.JiraObject<CustomFieldValue>{
    public String mId;
    public Vector<String> mValues;

    public CustomFieldValue(){}

    public CustomFieldValue(String id, Vector<String> values) {
        mId = id;
        mValues = values;
    }

    @Override
    public String toString() {
        return mId + " " + Arrays.toString(mValues.toArray());
    }

    @Override
    public String getIdentifier() {
        return mId;
    }

    @Override
    public CustomFieldValue getNewInstance(SoapObject o) {
        // The values property must already be a Vector at runtime for this cast to succeed.
        return new CustomFieldValue(StringUtils.getString(o.getProperty(Camelcase.CUSTOMFIELD_ID)),
                (Vector<String>)o.getProperty(Lowercase.VALUES));
    }

    /**
     * Stays null until a load returns a table. Once it is set, getName does not reload it, so
     * fields added to storage later resolve to their bare ids.
     */
    static HashMap<String, CustomField> sFields;
    static public String getName(String id)
    {
        if (sFields == null)
        {
            sFields = EvdefenApp.sStorage.getCustomFields();

            // sFields is still null at this point, so the next call asks storage again.
            if (sFields == null)
            {
                // Custom fields table is not filled
                return id;
            }
        }

        CustomField customField = sFields.get(id);

        // An id missing from the table comes back unchanged.
        return customField == null ? id : customField.mName;
    }
}
