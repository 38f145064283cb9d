/*
 * Models one comment on an issue: its id, the author read under "updateAuthor", created and
 * updated times, and body text. getNewInstance builds a new Comment from a SoapObject and parses
 * both dates with StringUtils.fromJiraFormat.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import java.util.Calendar;

import org.ksoap2.serialization.SoapObject;

public class Comment implements JiraClient.JiraObject<Comment>{
    /**
     * The author kept in mUpdateAuthor is the one read under this key, not under Lowercase.AUTHOR.
     */
    public static final String UPDATE_AUTHOR = "updateAuthor";
    
    /**
     * 0x0d is the ASCII carriage-return code, decimal 13.
     */
    public static int CARRIAGE_RETURN = 0x0d;

    public String mId;
    public String mUpdateAuthor;
    public Calendar mCreated;
    public Calendar mUpdated;
    public String mBody;

    public Comment(String id, String updateAuthor, Calendar created, Calendar updated, String body){
        mId = id;
        mUpdateAuthor = updateAuthor;
        mCreated = created;
        mUpdated = updated;
        mBody = body;
    }
    public Comment(){
    }

    @Override
    public String toString()
    {
        return mId + " " + mUpdateAuthor + " " + mBody;
    }

    @Override
    public String getIdentifier() {
        return mId;
    }

    @Override
    public Comment getNewInstance(SoapObject o) {
        return new Comment(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(UPDATE_AUTHOR)),
                StringUtils.fromJiraFormat(StringUtils.getString(o.getProperty(Lowercase.CREATED))),
                StringUtils.fromJiraFormat(StringUtils.getString(o.getProperty(Lowercase.UPDATED))),
                StringUtils.getString(o.getProperty(Lowercase.BODY)));
    }
}
