/*
 * User row that shows the id, the name, an unread count when it is positive, and a colour bar;
 * mData keeps the id and colour, and filtering matches id plus name.
 */
package com.evdefen.android.apps.evdefen.list;

import android.graphics.Color;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;
import com.evdefen.android.apps.jira.lite.R;

public class UserItem extends ContainerItem {

	String mName;
	String mFilterString;

	public UserItem(String id, String name, int unread, String color) {
		mName = name;
		mData.put("id", id);
		mData.put("color", color);
		mFilterString = id+" "+name;
		// Only exactly zero counts as read; a negative count gets unread styling but shows no
		// number.
		boolean read      = unread == 0;
		int fade          = read ? StringUtils.FADE_OUT : 0;
		int inkcolor      = read ? Color.DKGRAY : Color.BLACK;

		addAttribute(R.id.id, Attribute.TEXT, id);
		addAttribute(R.id.id, Attribute.TEXT_COLOR, inkcolor);
		addAttribute(R.id.name, Attribute.TEXT, name);
		addAttribute(R.id.name, Attribute.TEXT_COLOR, inkcolor);
		addAttribute(R.id.unread, Attribute.TEXT, unread <= 0 ? null : Integer.toString(unread));
		addAttribute(R.id.img_user, Attribute.IMAGE_RESOURCE, R.drawable.user);
		addAttribute(R.id.img_user, Attribute.COLOR_FILTER, fade);
		// color is hex digits without '#'; read rows prefix alpha 55 for a translucent bar, e.g.
		// "00AA00" becomes "#5500AA00".
		if (read) {
			addAttribute(R.id.color, Attribute.BACKGROUND_COLOR, Color.parseColor("#55"+color));
		} else {
			addAttribute(R.id.color, Attribute.BACKGROUND_COLOR, Color.parseColor("#"+color));
		}
		
	}

	@Override
	public int getLayout() {
		return R.layout.user_item;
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
