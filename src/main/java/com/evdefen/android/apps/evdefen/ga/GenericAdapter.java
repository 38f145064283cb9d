/*
 * List adapter that draws rows of mixed GenericItem types by applying each item's per-view
 * attribute map to an inflated layout, and filters the rows by space-separated words. init records
 * each new layout id so that getItemViewType can use its index for recycling. getView inflates or
 * reuses a row, caches its child views by id in the row tag, then runs setup for each attribute.
 * The filter keeps a snapshot of the full list and can narrow the current list when a new
 * constraint extends the previous one. Results return through notifyDataSetChanged(list), which
 * runs init again.
 */
package com.evdefen.android.apps.evdefen.ga;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Pattern;

public class GenericAdapter extends BaseAdapter implements Filterable{

	/**
	 * Sentinel body: setup makes the view INVISIBLE, so it keeps its space instead of being GONE,
	 * and stops applying that view's other attributes.
	 */
	public static final String MY_INVISIBLE = "!@null@!";

	/**
	 * Distinct layout ids in first-seen order; the index is the view type. The list only grows, so
	 * layouts from earlier lists keep their index across init calls.
	 */
	ArrayList<Integer> mLayouts = new ArrayList<Integer>();
	/**
	 * Reported as the view type count; finding more distinct layouts logs a warning, and their rows
	 * are not recycled.
	 */
	private static int MAX_LAYOUTS = 5;

	LayoutInflater mInflater;

	private static String TAG = "GenericAdapter";

	public Activity mActivity = null;

	// default word-break separator
	private static String SPACE = " ";

	/**
	 * Returned by GenericItem.getBackground when the row background should be left as it is.
	 */
	public static int INVALID = -1;

	ArrayList<GenericItem> mItems = null;

	boolean firstOne = true;

	public GenericAdapter(Activity act, ArrayList<GenericItem> items) {
		mInflater = LayoutInflater.from(act);
		mActivity = act;
		init(items);
	}

	/**
	 * Takes the list by reference, without copying. An empty list gets a placeholder header added
	 * to the caller's own list, so getCount is never zero after init.
	 */
	public void init(ArrayList<GenericItem> items) {
		mItems = items;
		if (mItems.size() == 0) {
			items
					.add(new HeaderItem("Empty List", android.R.color.transparent, null));
		}

		for (int i = 0, end = items.size(); i < end; ++i) {
			int layout = items.get(i).getLayout();
			if (!mLayouts.contains(layout)) {
				mLayouts.add(layout);
			}
		}
		if (mLayouts.size() > MAX_LAYOUTS) {
			Log.w(TAG, "Reached max layouts!");
		}
	}

	public void notifyDataSetChanged(ArrayList<GenericItem> results) {
		init(results);
		notifyDataSetChanged();
	}

	/**
	 * Applies one attribute to view and returns whether later attributes for the same view should
	 * still be applied. A null body hides the view with GONE and MY_INVISIBLE hides it with
	 * INVISIBLE, both returning false. Otherwise the view is made visible first, which is why
	 * VISIBILITY needs no work of its own. Each branch casts the body to the type it expects, so a
	 * body of the wrong type throws ClassCastException.
	 */
	public boolean setup(View row, View view, Attribute head, Object body) {
		// A child that findViewById did not find is logged and skipped.
		if (view == null) {
			Log.w(TAG, "setup view not found:" + view + " " + head + " "
					+ body);
			return false;
		} else {
			if (body == null) {
				view.setVisibility(View.GONE);
				return false;
			} else if (body.equals(MY_INVISIBLE)) {
				view.setVisibility(View.INVISIBLE);
				return false;
			} else {
				view.setVisibility(View.VISIBLE);
				if (head == Attribute.TEXT) {
					((TextView) view).setText(body.toString());
				} else if (head == Attribute.TEXT_SIZE) {
					((TextView) view).setTextSize((Float) body);
				} else if (head == Attribute.TEXT_COLOR) {
					((TextView) view).setTextColor((Integer) body);
				} else if (head == Attribute.TYPEFACE) {
					((TextView) view).setTypeface((Typeface) body);
				} else if (head == Attribute.TEXT_AND_TYPEFACE) {
					TextAndTypeface tandt = (TextAndTypeface) body;

					// Only the italic subclass changes the style; bold comes from the DEFAULT_BOLD
					// typeface itself with NORMAL style.
					int mode = Typeface.NORMAL;
					if (tandt instanceof TextAndTypeface.ItalicTextAndTypeface) {
						mode = Typeface.ITALIC;
					}

					((TextView) view)
							.setText(tandt.text);
					((TextView) view).setTypeface(tandt.typeface, mode);
				} else if (head == Attribute.TEXT_RESOURCE) {
					((TextView) view).setText((Integer) body);
				} else if (head == Attribute.MAX_LINES) {
					((TextView) view).setMaxLines((Integer) body);
				} else if (head == Attribute.ALPHA) {
					((ImageView) view).setAlpha((Integer) body);
				} else if (head == Attribute.COLOR_FILTER) {
					((ImageView) view).setColorFilter((Integer) body,
							PorterDuff.Mode.SRC_ATOP);
				} else if (head == Attribute.SINGLE_LINE) {
					((TextView) view).setSingleLine((Boolean) body);
				} else if (head == Attribute.FLIPPING) {
					if ((Boolean) body) {
						((ViewFlipper) view).startFlipping();
					} else {
						((ViewFlipper) view).stopFlipping();
					}
				} else if (head == Attribute.IMAGE_RESOURCE) {
					((ImageView) view).setImageResource((Integer) body);
				} else if (head == Attribute.IMAGE_URI) {
					((ImageView) view).setImageURI(Uri.parse((String) body));
				} else if (head == Attribute.IMAGE_DRAWABLE) {
					((ImageView) view).setImageDrawable((Drawable) body);
				} else if (head == Attribute.ON_CLICK_LISTENER) {
					view.setOnClickListener((View.OnClickListener) body);
				} else if (head == Attribute.ON_LONG_CLICK_LISTENER) {
					view.setOnLongClickListener((View.OnLongClickListener) body);
				} else if (head == Attribute.BACKGROUND_RESOURCE) {
					view.setBackgroundResource((Integer) body);
				} else if (head == Attribute.PADDING_RIGHT) {
					// Sets all four paddings, so left, top and bottom become zero.
					view.setPadding(0, 0, (Integer) body, 0);
				} else if (head == Attribute.BACKGROUND_DRAWABLE) {
					view.setBackgroundDrawable((Drawable) body);
				} else if (head == Attribute.BACKGROUND_COLOR) {
					view.setBackgroundColor((Integer) body);
				} else if (head == Attribute.LINKIFY) {
					Linkify.addLinks((TextView) view, (Integer) body);
				} else if (head == Attribute.ADVANCED_LINKIFY) {
					// The second value of the pair is turned into a string and passed as the
					// scheme prefix for the links.
					Pair<Pattern, ?> pair = (Pair<Pattern, ?>) body;
					Linkify.addLinks((TextView) view, pair.first,
							pair.second.toString());
				} else if (head == Attribute.CHECKED) {
					((Checkable) view).setChecked((Boolean) body);
				} else if (head == Attribute.SELECTION) {
					((Spinner) view).setSelection((Integer) body);
				} else if (head == Attribute.VISIBILITY) {
					// already set above
				} else if (head == Attribute.LAYOUT_WEIGHT) {
					// Changes the weight on the existing params object; the view's parent must
					// give it LinearLayout params or the cast fails.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
							.getLayoutParams();
					params.weight = (Float) body;
				} else {
					Log.w(TAG, "Unsupported attribute:" + view + " " + head
							+ " " + body);
				}
				return true;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary
		// calls
		// to findViewById() on each row.

		GenericItem item = mItems.get(position);

		// Lets the item run code before its attribute map is read.
		item.lastCall();

		HashMap<Integer, View> viewHolder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			// The holder covers only this item's resource ids. When a row is reused, any id
			// missing from its holder gives a null view, which setup logs and skips.
			View view = mInflater.inflate(item.getLayout(), parent, false);

			Set<Integer> set = item.getMapData().keySet();
			viewHolder = new HashMap<Integer, View>();

			for (Integer resource : set) {
				viewHolder.put(resource, view.findViewById(resource));
			}
			view.setTag(viewHolder);

			convertView = view;
		} else {
			viewHolder = (HashMap<Integer, View>) convertView.getTag();
		}

		LinkedHashMap<Integer, LinkedHashMap<Attribute, Object>> data = item
				.getMapData();
		// Resources and attributes run in insertion order (LinkedHashMap), so any attribute placed
		// after one that hides its view is never applied.
		for (Integer resource : data.keySet()) {
			HashMap<Attribute, Object> actions = data.get(resource);

			View resourceView = viewHolder.get(resource);
			for (Attribute attribute : actions.keySet()) {
				Object body = actions.get(attribute);

				boolean visible = setup(convertView, resourceView, attribute,
						body);

				// Stops only this view's attributes; the next resource is still processed.
				if (!visible) {
					break;
				}
			}
		}

		// Enabled state is set on every call because rows are reused. INVALID leaves the current
		// background, which on a reused row is whatever the previous item set.
		convertView.setEnabled(item.isEnabled());
		int background = item.getBackground();
		if (background != INVALID) {
			convertView.setBackgroundResource(background);
		}

		// Last hook for item-specific changes, run after all attributes are applied.
		item.processView(convertView);

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Index into mLayouts; it must stay below getViewTypeCount(), so a layout past the limit
		// gets no recycling.
		int type = mLayouts.indexOf(mItems.get(position).getLayout());
		// Example: with six layouts the sixth has index 5, which is not below 5, so its type is
		// IGNORE_ITEM_VIEW_TYPE.
		return type < MAX_LAYOUTS ? type : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return MAX_LAYOUTS;
	}

	public int getCount() {
		return mItems.size();
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Defers to the item; GenericItem returns false by default, so only subclasses that override
	 * it, such as HeaderItem, report enabled rows.
	 */
	public boolean isEnabled(int position) {
		return mItems.get(position).isEnabled();
	}

	public GenericItem getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Snapshot of the list, copied only while null, so it holds the list present at the first
	 * filtering; an empty constraint returns it.
	 */
	ArrayList<GenericItem> mUnfilteredItems;
	/**
	 * Lowercased previous constraint, used to decide whether the current list can be narrowed
	 * instead of the snapshot.
	 */
	String mLastConstraint;

	private class GenericFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Matching ignores case because both the constraint and each filter string are
			// lowercased.
			String prefixString = prefix.toString().toLowerCase();
			FilterResults results = new FilterResults();

			if (mUnfilteredItems == null) {
				mUnfilteredItems = new ArrayList<GenericItem>(mItems);
			}

			int filterFrom = 0;

			if (TextUtils.isEmpty(prefixString)) {
				results.values = mUnfilteredItems;
				results.count = mUnfilteredItems.size();
				return results;
			} else {
				ArrayList<GenericItem> items = mUnfilteredItems;
				if (mLastConstraint != null
						&& prefixString.startsWith(mLastConstraint)) {

					// Example: after "ab cd" (2 words), the new "ab cde" starts at word index 1.
					// The current list already matches "ab", and the last old word is checked
					// again because it may have grown.
					filterFrom = Math.max(0, mLastConstraint.split(SPACE).length - 1);
					items = mItems;
				}

				// Stored only for non-empty constraints, so clearing the text keeps the previous
				// value.
				mLastConstraint = prefixString;

				String[] words = prefixString.split(SPACE);

				final int count = items.size();
				final ArrayList<GenericItem> newItems = new ArrayList<GenericItem>(
						count);

				for (int i = 0; i < count; ++i) {
					GenericItem item = items.get(i);

					String filterString = item.filterString();

					// Items with no filter string always pass, so such headers stay visible under
					// any constraint.
					if (filterString != null) {
						filterString = filterString.toLowerCase();

						int j = filterFrom;
						int maxIdxLen = words.length;
						for (; j < maxIdxLen; ++j) {
							if (!filterString.contains(words[j])) {
								break;
							}
						}

						// j reaches the word count only when every word from filterFrom on occurs
						// in the filter string, in any order.
						if (j == maxIdxLen) {
							newItems.add(item);
						}
					} else {
						newItems.add(item);
					}
				}

				results.values = newItems;
				results.count = newItems.size();
				return results;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			if (results != null) {
				// Goes through init, so an empty result gets the placeholder header. Its null
				// filter string lets it pass every later filter.
				notifyDataSetChanged((ArrayList<GenericItem>) results.values);
			}
		}

	}

	GenericFilter mFilter;

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new GenericFilter();
		}

		return mFilter;
	}

	/**
	 * Supplies the text the filter searches; null means the item is never filtered out.
	 */
	public interface StringFilterable {
		String filterString();
	}

	/**
	 * Keys for the per-view attribute maps; each is handled by one branch in setup, which casts
	 * the body to the type that branch needs.
	 */
	public enum Attribute {
		CHECKED, ALPHA, TEXT, TEXT_AND_TYPEFACE, TEXT_RESOURCE, VISIBILITY, LAYOUT_WEIGHT, TEXT_SIZE,
		TEXT_COLOR, ON_CLICK_LISTENER, ON_LONG_CLICK_LISTENER, TYPEFACE, COLOR_FILTER, IMAGE_RESOURCE, SINGLE_LINE,
		BACKGROUND_RESOURCE, PADDING_RIGHT, BACKGROUND_DRAWABLE, IMAGE_DRAWABLE, SELECTION, FLIPPING, MAX_LINES,
		IMAGE_URI, BACKGROUND_COLOR, LINKIFY, ADVANCED_LINKIFY
	}
}
