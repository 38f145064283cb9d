/*
 * Holds camelCase string constants used as property names when reading SOAP responses. For
 * instance, Bug reads FIX_VERSIONS, AFFECTS_VERSIONS and CUSTOM_FIELD_VALUES, and ServerInfo reads
 * BASE_URL and SERVER_TIME.
 */
package com.evdefen.android.apps.evdefen.literals;

/**
 * The string values, not the constant names, must match the property names in the SoapObject,
 * since getProperty looks properties up by that string.
 */
public class Camelcase {
    public static final String AFFECTS_VERSIONS = "affectsVersions";
    public static final String ATTACHMENT_NAMES = "attachmentNames";
    public static final String BASE_URL = "baseUrl";
    public static final String CUSTOMFIELD_ID = "customfieldId";
    public static final String CUSTOM_FIELDS = "customFields";
    public static final String CUSTOM_FIELD_VALUES = "customFieldValues";
    public static final String FIX_VERSION = "fixVersion";
    public static final String FIX_VERSIONS = "fixVersions";
    public static final String RAW_ID = "rawId";
    public static final String SERVER_TIME = "serverTime";
    public static final String START_DATE = "startDate";
    public static final String TIME_SPENT = "timeSpent";
    public static final String TIME_ZONE_ID = "timeZoneId";
}
