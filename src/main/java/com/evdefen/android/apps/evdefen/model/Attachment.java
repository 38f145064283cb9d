/*
 * Models a file attached to an issue: its id, file name, MIME type and size in bytes.
 * getNewInstance ignores the receiver's own fields and builds a new, filled Attachment from a
 * SoapObject's id, filename, mimetype and filesize properties.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import org.ksoap2.serialization.SoapObject;

public class Attachment implements JiraClient.JiraObject<Attachment>{
    public String mId;
    public String mName;
    public String mMimeType;
    public long mSize;

    public Attachment(){}

    public Attachment(String id, String name, String mimeType, long size){
        mId = id;
        mName = name;
        mMimeType = mimeType;
        mSize = size;
    }

    @Override
    public String toString(){
        return mId + " " + mName + " " + mMimeType + " " + mSize;
    }



    @Override
    public String getIdentifier() {
        return mId;
    }

    @Override
    public Attachment getNewInstance(SoapObject o) {
        // filesize goes through Long.parseLong, so a non-numeric value throws
        // NumberFormatException rather than giving a size of zero.
        return new Attachment(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.FILENAME)),
                StringUtils.getString(o.getProperty(Lowercase.MIMETYPE)),
                Long.parseLong(StringUtils.getString(o.getProperty(Lowercase.FILESIZE))));
    }

}
