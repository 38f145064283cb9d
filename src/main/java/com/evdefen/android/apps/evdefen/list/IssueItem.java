/*
 * Row for one issue that holds its key, star, attachment and unread flags. The constructor sets
 * text and icon attributes and loads the status, priority, type and project icons from files in
 * the download directory, each named by its kind plus an id. It then calls setUnread and setStar
 * to apply read-state styling. setUnread reapplies fades, the key typeface, the colour bar and
 * text colours when the read state changes. toggleStar flips the star, saves it to storage and
 * refreshes the star view. Filtering matches summary plus key.
 */
package com.evdefen.android.apps.evdefen.list;

import android.graphics.Color;
import android.view.View;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.evdefen.ga.TextAndTypeface;
import com.evdefen.android.apps.jira.lite.R;

import java.util.Calendar;

public class IssueItem extends GenericItem {
	public String mKey;
	public boolean mStarred;
	String mColor;
	public boolean mHasAttachments;
	public boolean mUnread;
	private String mFilterString;


	public IssueItem(String summary, String key, Calendar updated, boolean unread, String priorityId, String statusId, String typeId, String projectId, boolean attachment, boolean starred, String color) {
		mFilterString = summary+" "+key;
		
		mKey = key;
		mHasAttachments = attachment;
		mStarred = starred;
		mUnread = unread;
		mColor = color;
		// Runs after mStarred, mHasAttachments and mColor are set, since it reads them.
		setUnread(unread);
		
		addAttribute(R.id.summary, Attribute.TEXT, summary);
		addAttribute(R.id.updated, Attribute.TEXT, StringUtils.toUserString(updated));
		addAttribute(R.id.img_status, Attribute.IMAGE_URI, EvdefenApp.sDownloadDirPath + "status" + statusId);
		addAttribute(R.id.img_priority, Attribute.IMAGE_URI, EvdefenApp.sDownloadDirPath + "priority" + priorityId);
		addAttribute(R.id.img_type, Attribute. IMAGE_URI, EvdefenApp.sDownloadDirPath + "type" + typeId);
		// Null visibility is passed when there is no attachment; the adapter decides how that is
		// shown.
		addAttribute(R.id.img_attachment, Attribute.VISIBILITY, attachment ? View.VISIBLE : null);
		// Falls back to the bundled project drawable when no downloaded icon file is found.
		if (StringUtils.hasIcon("project" + projectId, false)) {
			addAttribute(R.id.img_project, Attribute.IMAGE_URI, EvdefenApp.sDownloadDirPath + "project" + projectId);
		} else {
			addAttribute(R.id.img_project, Attribute.IMAGE_RESOURCE, R.drawable.project);
		}
		setStar();
	}
	
	public void setStar() {
		if (mStarred) {
			addAttribute(R.id.img_star, Attribute.VISIBILITY, View.VISIBLE);
			addAttribute(R.id.img_star, Attribute.COLOR_FILTER, mUnread ? 0 : StringUtils.FADE_OUT);
		} else {
			addAttribute(R.id.img_star, Attribute.VISIBILITY, null);
		}
		
	}

	public void setUnread(boolean unread) {
		mUnread = unread;
		// FADE_OUT for read issues, 0 (no filter) for unread ones.
		int fade = mUnread ? 0 : StringUtils.FADE_OUT;

		addAttribute(R.id.key, Attribute.TEXT_AND_TYPEFACE, mUnread ? new TextAndTypeface.BoldTextAndTypeface(mKey) : new TextAndTypeface(mKey));

		if (mStarred) {
			addAttribute(R.id.img_star, Attribute.COLOR_FILTER, fade);
		}
		if (mHasAttachments) {
			addAttribute(R.id.img_attachment, Attribute.COLOR_FILTER, fade);
		}
		addAttribute(R.id.img_project, Attribute.COLOR_FILTER, fade);
		addAttribute(R.id.img_status, Attribute.COLOR_FILTER, fade);
		addAttribute(R.id.img_priority, Attribute.COLOR_FILTER, fade);
		addAttribute(R.id.img_type, Attribute.COLOR_FILTER, fade);
		addAttribute(R.id.img_type, Attribute.COLOR_FILTER, fade);

		// mColor holds hex digits without '#'; read issues prefix alpha 55, e.g. "FF0000" becomes
		// "#55FF0000", a translucent red.
		if (mColor != null) {
			if (mUnread) {
				addAttribute(R.id.color, Attribute.BACKGROUND_COLOR, Color.parseColor("#"+mColor));
			} else {
				addAttribute(R.id.color, Attribute.BACKGROUND_COLOR, Color.parseColor("#55"+mColor));
			}
		} else {
			addAttribute(R.id.color, Attribute.BACKGROUND_COLOR, 0);
		}

		int color = mUnread ? Color.BLACK : Color.DKGRAY;
		
		addAttribute(R.id.summary, Attribute.TEXT_COLOR, color);
		addAttribute(R.id.key, Attribute.TEXT_COLOR, color);
		addAttribute(R.id.updated, Attribute.TEXT_COLOR, color);

	}

	@Override
	public int getLayout() {
		return R.layout.bug_item;
	}

	public String getKey() {
		return mKey;
	}

	@Override
	public String filterString() {
		return mFilterString;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * The new star state is saved under the key before the star view is refreshed.
	 */
	public void toggleStar() {
		mStarred = !mStarred;
		EvdefenApp.sStorage.setBugStar(mKey, mStarred);
		setStar();
	}

}
