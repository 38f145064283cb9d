/*
 * Builds one read-only list row for a comment: the constructor cleans the body, falls back to an
 * anonymous author and registers text, link, timestamp and background attributes keyed by view id.
 * The extra text gets the same issue-key linking as the body, and setAddendum later rebuilds that
 * text from stored data for a given key and returns a remaining-work percentage. Filtering matches
 * on body plus author.
 */
package com.evdefen.android.apps.evdefen.list;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.EvdefenProvider;
import com.evdefen.android.apps.evdefen.Quad;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.activity.BugActivity;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.evdefen.ga.Pair;
import com.evdefen.android.apps.jira.lite.R;

import java.util.Calendar;
import java.util.regex.Pattern;

public class CommentItem extends GenericItem {
	public String mBody;
	public String mExtra;
	public String mFilterString;

	public CommentItem(String body, String author, Calendar created, String extra) {
		// strip the app's own signature from the posted text
		mBody=body.replaceAll("[\\s]*-- Posted from Evdefen for [a-zA-Z]*", "").trim();
		mExtra=extra;
		if (TextUtils.isEmpty(author)) {
			author=StringUtils.ANONYMOUS;
		}
		mFilterString=mBody+" "+author;
			

		addAttribute(R.id.body, Attribute.TEXT, mBody);
		addAttribute(R.id.body, Attribute.LINKIFY, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		// Issue keys found in the body, such as ABC-123, become links built on the provider's
		// content Uri.
		addAttribute(R.id.body, Attribute.ADVANCED_LINKIFY, new Pair<Pattern, Uri>(sIssuePattern, EvdefenProvider.getContentUri()));
		addAttribute(R.id.author, Attribute.TEXT, author);
		addAttribute(R.id.when, Attribute.TEXT, StringUtils.toUserString(created));
		// A non-null extra gives the row a light grey background; 0 sets no colour.
		addAttribute(R.id.container, Attribute.BACKGROUND_COLOR, extra == null ? 0 : Color.parseColor("#EFEFEF"));
		
		// Empty extra is passed as null text.
		addAttribute(R.id.extra, Attribute.TEXT, TextUtils.isEmpty(extra) ? null : extra);
		addAttribute(R.id.extra, Attribute.ADVANCED_LINKIFY, new Pair<Pattern, Uri>(sIssuePattern, EvdefenProvider.getContentUri()));
	}

	@Override
	public int getLayout() {
		return R.layout.comment_item;
	}

	/**
	 * mExtra must be non-null here. Each label and the rest of its line are removed, because .
	 * stops at a line break. Then a fresh addendum from storage is appended, so calling this again
	 * does not stack copies. The return value is the percentage computed from the first stored
	 * value.
	 */
	public int setAddendum(String bugKey) {
		mExtra = mExtra.replaceAll("(Parent|Linked|Time Spent|Original Estimate|Remaining Estimate|Sub-task).*", "").trim();
		Quad<String, String, String, String> other = EvdefenApp.sStorage.retrieveRemainingAndParentAndSubtasksAndLinks(bugKey);
		mExtra+=BugActivity.FullBug.getAddendum(other.first, other.second, other.third, other.fourth);
		addAttribute(R.id.extra, Attribute.TEXT, TextUtils.isEmpty(mExtra) ? null : mExtra.trim());
		return BugActivity.FullBug.getRemainingPercentage(other.first);
	}

	@Override
	public String filterString() {
		return mFilterString;
	}
	
	@Override
	public boolean isEnabled() {
		return false;
	}
	
	/**
	 * Matches uppercase letters, a hyphen and digits between word boundaries, e.g. "PROJ-42" but
	 * not "proj-42".
	 */
	public static final Pattern sIssuePattern = Pattern.compile("\\b[A-Z]+\\-[0-9]+\\b");
}
