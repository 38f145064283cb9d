/*
 * Project row that shows the id without its first character, plus the name, the lead and an unread
 * count when it is positive. The row is greyed and its icon faded when the count is exactly zero.
 * The full id is kept in mData, returned by getId and used to name the project icon file.
 * Filtering matches the shortened id, name and lead.
 */
package com.evdefen.android.apps.evdefen.list;

import android.graphics.Color;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;
import com.evdefen.android.apps.jira.lite.R;

public class ProjectItem extends ContainerItem {
	String mName;
	String mFilterString;

	public ProjectItem(String id, String name, String lead, int unread) {
		mName = name;
		mData.put("id", id);
		// displayed id drops the leading character; icons use the full id
		String actual = id.substring(1);
		mFilterString = actual+" "+name+" "+lead;
		boolean read      = unread == 0;
		int fade          = read ? StringUtils.FADE_OUT : 0;
		int inkcolor      = read ? Color.DKGRAY : Color.BLACK;

		addAttribute(R.id.id, Attribute.TEXT, actual);
		addAttribute(R.id.id, Attribute.TEXT_COLOR, inkcolor);
		addAttribute(R.id.name, Attribute.TEXT, name);
		addAttribute(R.id.name, Attribute.TEXT_COLOR, inkcolor);
		addAttribute(R.id.lead, Attribute.TEXT, lead);
		addAttribute(R.id.lead, Attribute.TEXT_COLOR, inkcolor);
		// A zero or negative count leaves the unread text null.
		addAttribute(R.id.unread, Attribute.TEXT, unread <= 0 ? null : Integer.toString(unread));
		// Uses the bundled drawable when hasIcon finds no downloaded file for the full id.
		if (StringUtils.hasIcon("project"+id, true)) {
			addAttribute(R.id.img_project, Attribute.IMAGE_URI, EvdefenApp.sDownloadDirPath+"project"+id);
		} else {
			addAttribute(R.id.img_project, Attribute.IMAGE_RESOURCE, R.drawable.project);
		}
		addAttribute(R.id.img_project, Attribute.COLOR_FILTER, fade);
	}

	@Override
	public int getLayout() {
		return R.layout.project_item;
	}

	@Override
	public String filterString() {
		return mFilterString;
	}

	@Override
	public String getId() {
		return mData.get("id");
	}

	@Override
	public String getName() {
		return mName;
	}

}
