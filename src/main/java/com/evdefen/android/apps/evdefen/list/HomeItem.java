/*
 * Home-screen row that starts an activity class, passing its id and name. The constructor turns
 * nullable inputs into display state: a null unread count becomes -1 (unknown), and a disabled row
 * forces the count to 0. The favorite flag picks the colour family: dark grey or black for null,
 * otherwise blue or green, with the faded shade when nothing is unread. The same values are copied
 * into mData as strings.
 */
package com.evdefen.android.apps.evdefen.list;

import android.content.Intent;
import android.graphics.Color;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.activity.GenericActivity;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;
import com.evdefen.android.apps.jira.lite.R;

public class HomeItem extends ContainerItem {
	String mId;
	Class<?> mLaunch;
	String mName;
	boolean mEnabled;

	/**
	 * The name passed as an extra carries the "Disabled: " prefix when the row is disabled.
	 */
	public void launch(GenericActivity launcher) {
		Intent intent = new Intent(launcher, mLaunch);
		intent.putExtra("id", mId);
		intent.putExtra("name", mName);
		launcher.startActivity(intent);
	}

	public HomeItem(boolean enabled, String name, int icon, Class<?> launch, String id, Integer unread, int total, Boolean favorite) {
		mEnabled = enabled;
		mId = id;
		mLaunch = launch;
		mName = mEnabled ? name : "Disabled: " + name;
		mIcon = icon;
		int myUnread = (unread == null ? -1 : unread);
		// Only when favorite is true and the unread count is unknown is the flag replaced by
		// whether the id is not a dashboard entry.
		if (favorite != null && favorite && myUnread == -1) {
			favorite=!EvdefenApp.sStorage.isDashboardEntry(id);
		}
		// a false flag marks a dashboard (favorite) entry
		mIsFavorite = favorite != null && !favorite;
		if (!mEnabled) {
			myUnread = 0;
		}

		mData.put("text", mName);
		mData.put("id", mId);
		mData.put("unread", Integer.toString(myUnread));
		mData.put("total", Integer.toString(total));

		addAttribute(R.id.text, Attribute.TEXT, mName);
		addAttribute(R.id.unread, Attribute.TEXT, (myUnread <= 0) ? null : Integer.toString(myUnread));
		// Total shows only when both counts are known, with a slash when unread is above zero,
		// e.g. unread 3 and total 10 show "3" and "/10".
		addAttribute(R.id.total, Attribute.TEXT, (total < 0 || myUnread < 0) ? null : ((myUnread > 0 ? "/" : "") + total));
		addAttribute(R.id.img, Attribute.IMAGE_RESOURCE, icon);
		// The icon fades only at exactly zero unread; an unknown count (-1) keeps it at full
		// strength.
		addAttribute(R.id.img, Attribute.COLOR_FILTER, (myUnread == 0) ? StringUtils.FADE_OUT : 0);
		addAttribute(R.id.unread, Attribute.TEXT_SIZE, new Float(18));
		addAttribute(R.id.total, Attribute.TEXT_SIZE, new Float(15));

		int color;
		if (myUnread == 0) {
			if (favorite == null) {
				color = Color.DKGRAY;
			} else if (favorite) {
				color = StringUtils.BLUE_FADED;
			} else {
				color = StringUtils.GREEN_FADED;
			}
		} else {
			if (favorite == null) {
				color = Color.BLACK;
			} else if (favorite) {
				color = StringUtils.BLUE_NORMAL;
			} else {
				color = StringUtils.GREEN_NORMAL;
			}

		}

		addAttribute(R.id.text, Attribute.TEXT_COLOR, color);
		addAttribute(R.id.unread, Attribute.TEXT_COLOR, color);
		addAttribute(R.id.total, Attribute.TEXT_COLOR, color);

	}

	@Override
	public int getLayout() {
		return R.layout.home_item;
	}

	@Override
	public String filterString() {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

}
