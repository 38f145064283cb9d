/*
 * Wraps the shared preferences object held in EvdefenApp.sSharedPrefs: it names the stored keys
 * and their defaults, and offers static getters and setters over them. Every setter builds an
 * editor and calls commit(), which writes synchronously before returning, so a read right after a
 * set sees the new value. Per-project "populated" flags are stored under PROJECT_PREFIX plus the
 * project key. The last-update time is kept as a string and converted to and from Calendar by
 * StringUtils. setVerifiedSettings saves the login fields together and then hands control to
 * EvdefenApp.afterVerifiedSettings.
 */
package com.evdefen.android.apps.evdefen;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Set;

public class Prefs {
    public static final String FILE_NAME = "evdefen.prefs";

    public static final String TIMEZONE_V1 = "timezone-v1";
    public static final String FIRST_RUN_V5 = "first-run-v5";
    public static final String VERSION = "version";
    public static final String VERIFIED_SETTINGS = "verified-settings";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String SERVER = "server";
    /**
     * Private key for the single last-update timestamp. LAST_UPDATED_PREFIX adds a "-", so keys
     * built from the prefix share the stem "last-updated-v8-" but never equal this bare key.
     */
    private static final String LAST_UPDATED = "last-updated-v8";
    public static final String LAST_UPDATED_PREFIX = LAST_UPDATED + "-";
    public static final String UPDATE_FREQUENCY = "update-frequency";
    /**
     * These defaults are strings, not ints, so they pair with getString rather than getInt when
     * read.
     */
    public static final String UPDATE_FREQUENCY_DEF = "60";
    public static final String ENABLE_UPDATES = "enable-updates";
    public static final boolean ENABLE_UPDATES_DEF = true;
    public static final String ENABLE_NOTIFICATIONS = "enable-notifications";
    public static final boolean ENABLE_NOTIFICATIONS_DEF = true;
    public static final String ENABLE_VIBRATE = "enable-vibrate";
    public static final boolean ENABLE_VIBRATE_DEF = true;
    public static final String ENABLE_SIGNATURE = "enable-signature";
    public static final boolean ENABLE_SIGNATURE_DEF = true;
    public static final String RINGTONE = "ringtone";
    /**
     * Alias of ENABLE_SIGNATURE: both constants address the same stored boolean, so a write
     * through either name changes what the other reads.
     */
    public static final String SIGNATURE = ENABLE_SIGNATURE;
    public static final String MAX_DOWNLOAD_LIMIT = "max-download-limit";
    public static final String MAX_DOWNLOAD_LIMIT_DEF = "25";
    public static final String PROJECT_PREFIX = "project-";
    public static final String WORKLOG_PREFIX = "worklog-";
    public static final int FULL_LIMIT = 10;
    public static final int LITE_LIMIT = 5;

    public static final String BRB = "BRB";
    public static final String LF = "LF";

    public static final String ABOUT = "about";

    public static final int LOAD_MORE_LIMIT = 10;
    public static final int LINKED_ISSUE_LIMIT = 10;

    public static String getUsername() {
        // Returns the empty string when no username has been saved. getPassword and getServer
        // behave the same way for their keys.
        return EvdefenApp.sSharedPrefs.getString(Prefs.USERNAME, "");
    }

    /**
     * Returns the suffix to append to posted text, or "" when the flag is off. Because the default
     * is true, the signature is appended until the flag is explicitly stored as false.
     */
    public static String getSignatureIfEnabled() {
        String signature = "\n\n-- Posted from Evdefen for Android";
        return EvdefenApp.sSharedPrefs.getBoolean(Prefs.ENABLE_SIGNATURE, Prefs.ENABLE_SIGNATURE_DEF) ? signature : "";
    }

    public static boolean isProjectPopulated(String projectKey) {
        // A project that has never been flagged reads as false, which means it has not yet been
        // populated.
        return EvdefenApp.sSharedPrefs.getBoolean(Prefs.PROJECT_PREFIX + projectKey, false);
    }

    public static void setProjectPopulated(String projectKey) {
        EvdefenApp.sSharedPrefs.edit().putBoolean(Prefs.PROJECT_PREFIX + projectKey, true).commit();
    }

    /**
     * Uses one editor for all projects, so every flag is written in a single commit. Flags are set
     * to false rather than removed, which reads the same as an absent key because
     * isProjectPopulated defaults to false. An empty set commits an edit with no changes.
     */
    public static void unsetProjectsPopulated(Set<String> projects) {
        SharedPreferences.Editor editor = EvdefenApp.sSharedPrefs.edit();
        for (String project : projects) {
            editor.putBoolean(Prefs.PROJECT_PREFIX + project, false);
        }
        editor.commit();
    }

    public static String getPassword() {
        return EvdefenApp.sSharedPrefs.getString(Prefs.PASSWORD, "");
    }

    public static String getServer() {
        return EvdefenApp.sSharedPrefs.getString(Prefs.SERVER, "");
    }

    public static Calendar getLastUpdated() {
        // When nothing has been stored yet, null is passed to StringUtils.fromSqlString.
        return StringUtils.fromSqlString(EvdefenApp.sSharedPrefs.getString(LAST_UPDATED, null));
    }

    public static void setLastUpdated(Calendar calendar) {
        EvdefenApp.sSharedPrefs.edit().putString(LAST_UPDATED, StringUtils.toSqlString(calendar)).commit();
    }

    /**
     * For the LITE flavor, this forces the signature flag on and overrides any earlier user
     * choice. For other flavors it commits an empty edit, so stored values stay as they were.
     */
    public static void setVersionSettings() {
        SharedPreferences.Editor editor = EvdefenApp.sSharedPrefs.edit();

        if (EvdefenApp.sFlavor == EvdefenApp.Flavor.LITE) {
            editor.putBoolean(Prefs.ENABLE_SIGNATURE, true);
        }

        editor.commit();
    }
    /**
     * Writes the verified flag and all three credentials in one commit, so they are stored
     * together.
     */
    public static void setVerifiedSettings(String uname, String pwd, String site) {
        SharedPreferences.Editor editor = EvdefenApp.sSharedPrefs.edit();
        editor.putBoolean(Prefs.VERIFIED_SETTINGS, true);
        editor.putString(Prefs.USERNAME, uname);
        editor.putString(Prefs.PASSWORD, pwd);
        editor.putString(Prefs.SERVER, site);
        editor.commit();

        // Runs only after commit() has returned, so the new credentials are already stored when
        // the follow-up runs.
        EvdefenApp.afterVerifiedSettings();
    }

    /**
     * Generic boolean writers for any key. Like the other setters, they commit synchronously.
     */
    public static void setFalse(String key) {
        EvdefenApp.sSharedPrefs.edit().putBoolean(key, false).commit();
    }

    public static void setTrue(String key) {
        EvdefenApp.sSharedPrefs.edit().putBoolean(key, true).commit();
    }
}
