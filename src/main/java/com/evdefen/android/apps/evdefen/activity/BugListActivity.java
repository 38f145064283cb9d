/*
 * Shows one list of issues in a ListView. The list starts with a single "Loading..." divider, and
 * an Updater.ShowTask later fills it through the shared GenericAdapter. The list id, display name
 * and favorite flag come from the launching Intent extras "id", "name" and "favorite". Tapping an
 * issue opens BugActivity with its key, tapping a header row asks for more items, and
 * long-pressing an issue toggles its star. Only one ShowTask is started at a time; it is held in
 * mTask and cancelled in onStop.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.Updater;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.evdefen.ga.HeaderItem;
import com.evdefen.android.apps.evdefen.list.DividerItem;
import com.evdefen.android.apps.evdefen.list.IssueItem;
import com.evdefen.android.apps.jira.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class BugListActivity extends GenericActivity {
    private GenericAdapter mAdapter;

    private String mListId;

    private String mContainerName;

    boolean mIsFavorite;

    /**
     * Holds the running or last load; refresh replaces it only once it is null or FINISHED.
     */
    Updater.ShowTask mTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.container);
	// getExtras() is dereferenced directly, so the launching Intent is expected to carry at least
	// "name" and "id".
	mContainerName = getIntent().getExtras().getString("name");
	mListId = getIntent().getExtras().getString("id");
	mIsFavorite = getIntent().getBooleanExtra("favorite", false);
	setTitle(getString(R.string.app_name) + " > " + mContainerName);

	ListView list = (ListView) findViewById(R.id.list);
	ArrayList<GenericItem> items = new ArrayList<GenericItem>();

	items.add(new DividerItem("Loading..."));
	mAdapter = new GenericAdapter(this, items);
	list.setAdapter(mAdapter);
	list.setTextFilterEnabled(true);

	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GenericItem item = mAdapter.getItem(position);
		if (item instanceof IssueItem) {
		    Intent intent = new Intent(BugListActivity.this, BugActivity.class);
		    IssueItem bi = (IssueItem) item;
		    intent.putExtra("key", bi.getKey());
		    startActivity(intent);
		} else if (item instanceof HeaderItem) {
		    HashMap<String, String> data = new HashMap<String, String>();
		    String value = ((HeaderItem) item).mFilterString;
		    // Extract the loaded and total counts from the header text
		    int slash = value.indexOf('/');
		    int semi = value.indexOf(';');
		    int space = value.indexOf(' ');
		    if (slash != -1 && semi != -1 && space != -1) {
			// Example: "Loaded 20/150; more" gives space 6, slash 9 and semi 13, so "have" is "20"
			// and "total" is "150". A header lacking any of the three characters is logged whole
			// as "text".
			data.put("have", value.substring(space + 1, slash));
			data.put("total", value.substring(slash + 1, semi));
		    } else {
			data.put("text", value);
		    }
		    data.put("id", mListId);
		    FlurryEvent.onEvent("onLoadMore", data);
		    // The Lite flavor only logs the event and shows a toast; other flavors load more
		    // through refresh(false, true).
		    if (EvdefenApp.sFlavor == EvdefenApp.Flavor.LITE) {
			Toast.makeText(BugListActivity.this, "Sorry, this feature is only available in the full version.", Toast.LENGTH_LONG).show();
		    } else {
			refresh(false, true);
		    }
		}
	    }
	});

	list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		GenericItem item = mAdapter.getItem(position);
		if (item instanceof IssueItem) {
		    IssueItem bi = (IssueItem) mAdapter.getItem(position);
		    bi.toggleStar();

		    // Invalidating redraws every row so the toggled star shows. Returning true consumes
		    // the long press so the click listener does not also fire.
		    mAdapter.notifyDataSetInvalidated();
		    result = true;
		}
		return result;
	    }

	});

    }

    @Override
    public void refresh() {
	refresh(false, false);
    }

    /**
     * Collects the key of every IssueItem now in the adapter and skips header and divider rows;
     * repeated keys collapse in the set.
     */
    HashSet<String> getKeys() {
	HashSet<String> keys = new HashSet<String>();
	int total = mAdapter.getCount();
	for (int i = 0; i < total; i++) {
	    GenericItem tmp = mAdapter.getItem(i);
	    if (tmp instanceof IssueItem) {
		IssueItem it = (IssueItem) tmp;
		keys.add(it.mKey);
	    }
	}
	return keys;
    }

    /**
     * force is passed straight to ShowTask, and more decides whether the already-listed keys from
     * getKeys go along or null does. A call made while the previous task is still pending or
     * running is dropped, not queued.
     */
    void refresh(boolean force, boolean more) {
	if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
	    mTask = new Updater.ShowTask(Updater.UpdaterType.ISSUE_LIST, mListId, mAdapter, force, more ? getKeys() : null, true);
	    mTask.execute();
	}
    }

    @Override
    public void onStop() {
	super.onStop();

	if (mTask != null) {
	    mTask.cancel(true);
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	boolean result = super.onCreateOptionsMenu(menu);
	// Lists whose id is in sSpecialIds get only the mark-all-as-read entry.
	if (!EvdefenApp.sSpecialIds.contains(mListId)) {
	    menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
	    menu.add(0, MENU_INFO, 0, "Info").setIcon(android.R.drawable.ic_menu_info_details);
	    menu.add(0, MENU_MANAGE, 0, "Manage dashboard").setIcon(android.R.drawable.ic_menu_manage);
	}
	menu.add(0, MENU_MARK_ALL_AS_READ, 0, R.string.mark_all_as_read).setIcon(android.R.drawable.ic_menu_agenda);
	return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = false;
	switch (item.getItemId()) {
	case MENU_MARK_ALL_AS_READ: {
	    // Example: ten IssueItem rows, three of them unread, give unreadCnt 3, totalCnt 10 and a
	    // set of those three keys. setBugsRead stores that set after the in-memory flags are
	    // already cleared.
	    int total = mAdapter.getCount();
	    int unreadCnt = 0, totalCnt = 0;
	    HashSet<String> keys = new HashSet<String>();
	    for (int i = 0; i < total; i++) {
		GenericItem tmp = mAdapter.getItem(i);
		if (tmp instanceof IssueItem) {
		    IssueItem it = (IssueItem) tmp;
		    totalCnt++;
		    if (it.mUnread) {
			unreadCnt++;
			keys.add(it.mKey);
			it.setUnread(false);
		    }
		}
	    }
	    EvdefenApp.sStorage.setBugsRead(keys);
	    mAdapter.notifyDataSetInvalidated();

	    HashMap<String, String> data = new HashMap<String, String>();
	    data.put("unread", Integer.toString(unreadCnt));
	    data.put("total", Integer.toString(totalCnt));
	    data.put("id", mListId);
	    FlurryEvent.onEvent("onMarkAllRead", data);

	    result = true;
	    break;
	}
	case MENU_REFRESH:
	    refresh(true, false);
	    result = true;
	    break;
	case MENU_INFO:
	    // Drops the leading character, the same one MENU_MANAGE reads to pick the icon.
	    Toast.makeText(this, mListId.substring(1), Toast.LENGTH_LONG).show();
	    result = true;
	    break;
	case MENU_MANAGE: {
	    String icon = "evdefen";
	    // Any other leading character keeps the "evdefen" icon.
	    switch (mListId.charAt(0)) {
	    case 'F':
		icon = "filter";
		break;
	    case 'P':
		icon = "project";
		break;
	    case 'U':
		icon = "user";
		break;
	    default:
		;
	    }
	    EvdefenApp.manageDashboardEntry(this, mListId, mContainerName, icon, null);
	}
	}
	return result;
    }
}
