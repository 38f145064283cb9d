/*
 * Holds one work log entry read from a SOAP response, plus the small WorklogMeta value type.
 * getNewInstance converts the start and update timestamps from the server's date format into
 * Calendar values. Spent time is kept twice, as display text and as a seconds string, and the id
 * serves as the identifier.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;

import java.util.Calendar;

import org.ksoap2.serialization.SoapObject;

public class Worklog implements JiraClient.JiraObject<Worklog> {
	public Worklog() {
	}
	
	public Worklog(String id, String author, Calendar started, Calendar updated, String body,
			String spent, String seconds) {
		mId = id;
		mAuthor = author;
		mStarted = started;
		mUpdated = updated;
		mBody = body;
		mSpent = spent;
		mSeconds = seconds;
	}
	
    public String mId;
    public String mAuthor;
    public Calendar mStarted;
    public Calendar mUpdated;
    public String mBody;
    public String mSpent;
    public String mSeconds;

    @Override
    public String toString() {
        return mId + " " + mAuthor + " " + mBody;
    }

    public static class WorklogMeta {
    	public Calendar mStart;
    	public String mSpent;
    	public String mEstimate;
    	/**
    	 * The constructors set this to 0 when reduce is true and 1 when it is false, and to 2
    	 * whenever an estimate is passed, in which case mEstimate is non-null.
    	 */
    	public int mWhich;
		
    	/**
    	 * Uses the current time and reduce=true, so mWhich is 0 and mEstimate stays null.
    	 */
    	public WorklogMeta(String spent) {
    		this(Calendar.getInstance(), spent, true);
    	}
    	
		public WorklogMeta(Calendar date, String spent, boolean reduce) {
			this(date, spent, null, reduce ? 0 : 1);
		}
		
    	public WorklogMeta(Calendar date, String spent, String estimate) {
    		this(date, spent, estimate, 2);
    	}
		
		public WorklogMeta(Calendar date, String spent, String estimate, int which) {
			mStart = date;
			mSpent = spent;
			mEstimate = estimate;
			mWhich = which;
		}
    }

    @Override
	public String getIdentifier() {
		return mId;
	}

	@Override
	public Worklog getNewInstance(SoapObject soap) {
    	// Only the two date fields are converted. timeSpentInSeconds stays a string, like every
    	// other field.
    	return new Worklog(
    			StringUtils.getString(soap.getProperty("id")),
    			StringUtils.getString(soap.getProperty("author")),
    			StringUtils.fromJiraFormat(StringUtils.getString(soap.getProperty("startDate"))),
    			StringUtils.fromJiraFormat(StringUtils.getString(soap.getProperty("updated"))),
    			StringUtils.getString(soap.getProperty("comment")),
    			StringUtils.getString(soap.getProperty("timeSpent")),
    			StringUtils.getString(soap.getProperty("timeSpentInSeconds"))
    		);
	}
}
