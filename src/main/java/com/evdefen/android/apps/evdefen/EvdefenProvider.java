/*
 * Every URI maps to the single ISSUE_TYPE, and none of the data methods reads or changes anything,
 * so the provider's only effect is to give issue URIs a type.
 */
package com.evdefen.android.apps.evdefen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Names issues by URI, content://AUTHORITY/issue/KEY, so that an issue key linked in a comment
 * opens the issue view, which handles VIEW for this provider's type.
 */
public class EvdefenProvider extends ContentProvider {
	public static final String AUTHORITY = "com.evdefen.android.apps.jira.lite.provider";
	public static final String ISSUE_TYPE = "vnd.android.cursor.item/vnd.evdefen.issue";

	public static Uri getContentUri() {
		// Ends with "/" so that a caller can append the key, e.g. key ABC-1 gives the base URI
		// followed by ABC-1.
		return Uri.parse("content://" + AUTHORITY + "/issue/");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// The same type for every URI, even the base URI without a key.
		return ISSUE_TYPE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No rows: callers get null, never a cursor.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
