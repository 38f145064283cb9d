/*
 * Worklog row with body, author, update time and a "spent" detail line. adjust sets layout weights
 * for three bar segments: earlier work, this entry and the remaining estimate. Filtering matches
 * body plus author.
 */
package com.evdefen.android.apps.evdefen.list;

import android.text.TextUtils;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.jira.lite.R;

import java.util.Calendar;

public class WorklogItem extends GenericItem {
	public String mBody;
	public long mSeconds;
	public String mFilterString;

	public WorklogItem(String body, String author, Calendar updated, Calendar started, String timeSpent, long displaySeconds) {
		mSeconds=displaySeconds;
		// strip the app's own signature from the posted text
		mBody=body.replaceAll("[\\s]*-- Posted from Evdefen for [a-zA-Z]*", "");
		if (TextUtils.isEmpty(author)) {
			author=StringUtils.ANONYMOUS;
		}
		mFilterString=mBody+" "+author;
		
		addAttribute(R.id.body, Attribute.TEXT, mBody);
		addAttribute(R.id.author, Attribute.TEXT, author);
		addAttribute(R.id.when, Attribute.TEXT, StringUtils.toUserString(updated));
		addAttribute(R.id.detail, Attribute.TEXT, timeSpent + " spent " + StringUtils.toUserString(started));
	}

	/**
	 * 100 percent left fills the bar with the remaining segment, which also avoids dividing by a
	 * zero donePercent; -1 gives three equal segments. Otherwise the remaining estimate is
	 * percentageLeft * originalEstimate / donePercent in truncating long math, plus
	 * originalEstimate minus runningTotal minus this entry's seconds. Example: 25 percent left of
	 * 3600 gives 1200; with runningTotal 1000 and 800 seconds the adjustment is 1800, so the
	 * weight is 3000.
	 */
	public void adjust(int percentageLeft, long originalEstimate, long runningTotal) {
		if (percentageLeft == 100) {
			addAttribute(R.id.already, Attribute.LAYOUT_WEIGHT, new Float(0));
			addAttribute(R.id.done, Attribute.LAYOUT_WEIGHT, new Float(0));
			addAttribute(R.id.remaining, Attribute.LAYOUT_WEIGHT, new Float(1));
		} else {
			long donePercent = 100 - percentageLeft;
			long remainingEstimate = (percentageLeft * originalEstimate / donePercent);
			long subAdjust =  originalEstimate - runningTotal - mSeconds;

			addAttribute(R.id.already, Attribute.LAYOUT_WEIGHT, new Float(percentageLeft == -1 ? 1 : runningTotal));
			addAttribute(R.id.done, Attribute.LAYOUT_WEIGHT, new Float(percentageLeft == -1 ? 1 : mSeconds));
			addAttribute(R.id.remaining, Attribute.LAYOUT_WEIGHT, new Float(percentageLeft == -1 ? 1 : remainingEstimate + subAdjust));
		}

	}

	@Override
	public int getLayout() {
		return R.layout.worklog_item;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String filterString() {
		return mFilterString;
	}

}
