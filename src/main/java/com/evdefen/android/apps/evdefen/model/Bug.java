/*
 * Models one issue as flat display strings and calendars. getNewInstance reads each scalar
 * property through StringUtils, parses the created, updated and due dates with
 * StringUtils.fromJiraFormat, and turns the version, component and custom-field lists into keyed
 * maps with JiraClient.parseMultiple. It hands all of these to the large constructor. The
 * constructor flattens the maps into space-separated text and strips the outer brackets from the
 * attachment and custom-field text, so no nested model objects are kept.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.literals.Camelcase;
import com.evdefen.android.apps.evdefen.literals.Lowercase;

import java.util.Calendar;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class Bug implements JiraClient.JiraObject<Bug> {
    /**
     * mRawId holds the value read under ID, while mKey, read under KEY, is what getIdentifier
     * returns.
     */
    public String mRawId;
    public String mKey;
    public String mStatus;
    public String mResolution;
    public String mReporter;
    public String mAssignee;
    public String mProject;

    public Calendar mCreated;
    public Calendar mUpdated;
    public String mPriority;

    public String mSummary;
    public String mDescription;

    public String mType;

    public Calendar mDueDate;
    public String mEnvironment;

    public String mVotes;

    public String mComponents;
    public String mFixVersions;
    public String mAffectsVersions;

    public String mCustomFields;
    public String mAttachments;


    public Bug(
            String rawId,
            String key,
            String status,
            String resolution,
            String reporter,
            String assignee,
            Calendar created,
            Calendar updated,
            String priority,
            String summary,
            String description,
            String type,

            String project,
            Calendar dueDate,
            String environment,
            String votes,

            HashMap<String, Version> fixVersions,
            HashMap<String, Version> affectsVersions,
            HashMap<String, Component> components,
            HashMap<String, CustomFieldValue> customFields,
            String attachments) {

        mRawId = rawId;
        mKey = key;
        mStatus = status;
        mResolution = resolution;
        mReporter = reporter;
        mAssignee = assignee;

        // The "P" prefix matches Project.mId, which is also "P" plus a key, so a bug's project
        // compares directly with a Project identifier.
        mProject = "P" + project;
        mCreated = created;
        mUpdated = updated;
        mPriority = priority;
        mSummary = summary;
        mDescription = description;
        mType = type;

        mDueDate = dueDate;
        mEnvironment = environment;
        mVotes = votes;

        // Each name is followed by one space, so the result is either empty or ends in a space.
        // Order follows HashMap iteration, so components UI and Core may give "UI Core " or "Core
        // UI ".
        mComponents = "";
        for (Component component : components.values()) {
            mComponents += component.mName + " ";
        }
        mFixVersions = "";
        for (Version version : fixVersions.values()) {
            mFixVersions += version.mName + " ";
        }
        mAffectsVersions = "";
        for (Version version : affectsVersions.values()) {
            mAffectsVersions += version.mName + " ";
        }

        mCustomFields = "";
        for (CustomFieldValue customField : customFields.values())
        {
            // The value list's text form is taken to be bracketed. A length of 2 means only the
            // brackets are present, so fields with no values are left out.
            String value = StringUtils.getString(customField.mValues);
            int l = value.length();
            if (l == 2)
            {
                // empty value "[]"
                continue;
            }
            // For example, values reading "[High, Low]" add "Severity: High, Low ", where Severity
            // is the name getName finds for the id, or the id itself if none is known.
            mCustomFields += CustomFieldValue.getName(customField.mId)
                    + ": "
                    + value.substring(1, l - 1)
                    + " ";
        }

        // Drops the first and last characters, so "[a.png, b.txt]" becomes "a.png, b.txt". The
        // text needs at least two characters, or substring throws.
        mAttachments = attachments.substring(1, attachments.length() - 1);

    }
    public Bug(){}

    @Override
    public String toString() {
        return mRawId + " " + mKey + " " + mSummary + " " + mDescription;
    }



    @Override
    public String getIdentifier() {
        return mKey;
    }

    @Override
    public Bug getNewInstance(SoapObject o) {
        // Arguments must follow the constructor's parameter order exactly. Most are Strings, so a
        // swap would still compile and put values in the wrong fields.
        return new Bug(StringUtils.getString(o.getProperty(Lowercase.ID)),
                StringUtils.getString(o.getProperty(Lowercase.KEY)),
                StringUtils.getString(o.getProperty(Lowercase.STATUS)),
                StringUtils.getString(o.getProperty(Lowercase.RESOLUTION)),
                StringUtils.getString(o.getProperty(Lowercase.REPORTER)),
                StringUtils.getString(o.getProperty(Lowercase.ASSIGNEE)),
                StringUtils.fromJiraFormat(StringUtils.getString(o.getProperty(Lowercase.CREATED))),
                StringUtils.fromJiraFormat(StringUtils.getString(o.getProperty(Lowercase.UPDATED))),
                StringUtils.getString(o.getProperty(Lowercase.PRIORITY)),
                StringUtils.getString(o.getProperty(Lowercase.SUMMARY)),
                StringUtils.getString(o.getProperty(Lowercase.DESCRIPTION)),
                StringUtils.getString(o.getProperty(Lowercase.TYPE)),
                StringUtils.getString(o.getProperty(Lowercase.PROJECT)),
                StringUtils.fromJiraFormat(StringUtils.getString(o.getProperty(Lowercase.DUEDATE))),
                StringUtils.getString(o.getProperty(Lowercase.ENVIRONMENT)),
                StringUtils.getString(o.getProperty(Lowercase.VOTES)),

                JiraClient.parseMultiple(JiraClient.sHackVersion, o.getProperty(Camelcase.FIX_VERSIONS)),
                JiraClient.parseMultiple(JiraClient.sHackVersion, o.getProperty(Camelcase.AFFECTS_VERSIONS)),
                JiraClient.parseMultiple(JiraClient.sHackComponent, o.getProperty(Lowercase.COMPONENTS)),
                JiraClient.parseMultiple(JiraClient.sHackCustomFieldValue, o.getProperty(Camelcase.CUSTOM_FIELD_VALUES)),
                StringUtils.getString(o.getProperty(Camelcase.ATTACHMENT_NAMES)));
    }
}
