/*
 * Runs the home screen: a ListView of HomeItem and ContainerItem rows loaded from
 * EvdefenApp.sStorage, topped by a search header that processView wires up. Home-row clicks and
 * searches both pass through onItemClick(HashMap), which logs a FlurryEvent before anything
 * launches. A search starts BugListActivity with an id built from a prefix plus the typed text.
 * onCreate ends in firstRunStuff, which chains the welcome dialog, the info dialog and
 * verifySettings. verifySettings either opens LoginActivity or finishes setup and calls refresh,
 * which may also prompt Lite users to upgrade.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.evdefen.list.ContainerItem;
import com.evdefen.android.apps.evdefen.list.HomeItem;
import com.evdefen.android.apps.evdefen.service.SyncService;
import com.evdefen.android.apps.jira.lite.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EvdefenActivity extends GenericActivity {
    GenericAdapter mAdapter;

    EditText mEditBox;

    /**
     * The inflated search header; it takes list position 0.
     */
    View searchPanel;

    int mDone = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.container);
	setTitle(getString(R.string.app_name));

	ListView list = (ListView) findViewById(R.id.list);
	searchPanel = LayoutInflater.from(this).inflate(R.layout.search_item, null, false);
	processView(searchPanel);
	list.addHeaderView(searchPanel);
	mAdapter = new GenericAdapter(this, new ArrayList<GenericItem>());
	list.setAdapter(mAdapter);

	// Positions are shifted by one because of the search header view
	list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		if (0 != position) {
		    GenericItem it = mAdapter.getItem(position - 1);
		    if (it instanceof ContainerItem) {
			ContainerItem item = (ContainerItem) it;
			// Only favorite containers respond; for any other row false is returned and the long
			// press stays unhandled.
			if (item.mIsFavorite) {
			    EvdefenApp.manageDashboardEntry(EvdefenActivity.this, item.getId(), item.getName(), StringUtils.getIconName(item.mIcon), item.mIsFavorite);
			    result = true;
			}
		    }
		}
		return result;
	    }

	});

	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		HomeItem hi = null;
		if (0 != index) {
		    GenericItem item = mAdapter.getItem(index - 1);
		    if (item instanceof HomeItem) {
			hi = (HomeItem) item;
		    }
		}
		if (hi != null) {
		    // Enterprise builds with the "BRB" preference set show a toast and launch nothing.
		    // Otherwise the click is logged first and hi.launch then starts the target.
		    if (EvdefenApp.sFlavor == EvdefenApp.Flavor.ENTERPRISE && EvdefenApp.sSharedPrefs.getBoolean("BRB", false)) {
			Toast.makeText(EvdefenActivity.this, "License expired, please contact help@helpdesk.example for help.", Toast.LENGTH_LONG).show();
		    } else {
			EvdefenActivity.this.onItemClick(hi.mData);
			hi.launch(EvdefenActivity.this);
		    }
		}
	    }
	});

	firstRunStuff();
    }

    public void onItemClick(HashMap<String, String> data) {
	// Clears the notification posted under the R.layout.container id, then sets the user id on
	// FlurryEvent before logging. List clicks and searches both pass through here.
	EvdefenApp.sNotificationManager.cancel(R.layout.container);

	FlurryEvent.setUserId();
	FlurryEvent.onEvent("onHomeClick", data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	// Saved under "comment" and put back in onRestoreInstanceState; mEditBox exists by then
	// because processView assigns it during onCreate.
	outState.putString("comment", mEditBox.getText().toString());
	super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	mEditBox.setText(savedInstanceState.getString("comment"));
    }

    /**
     * Showing only makes the panel visible. Hiding it also closes the soft keyboard and clears
     * focus from the edit box. Both adapter notifications make the list redraw around the header's
     * changed height.
     */
    public void onFocus(boolean focus, LinearLayout panel) {
	if (focus) {
	    panel.setVisibility(View.VISIBLE);
	} else {
	    panel.setVisibility(View.GONE);
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mEditBox.getWindowToken(), 0);
	    mEditBox.clearFocus();
	}
	if (mAdapter != null) {
	    mAdapter.notifyDataSetInvalidated();
	    mAdapter.notifyDataSetChanged();
	}
    }

    public void processView(View view) {
	final LinearLayout panel = (LinearLayout) view.findViewById(R.id.panel);
	mEditBox = (EditText) view.findViewById(R.id.body);
	mEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus opens the panel; losing focus leaves it open until Cancel calls
		// onFocus(false).
		if (hasFocus) {
		    onFocus(hasFocus, panel);
		}
	    }

	});
	mEditBox.setOnClickListener(new View.OnClickListener() {
	    // Covers taps while the box already has focus, when no focus change fires.
	    public void onClick(View v) {
		onFocus(true, panel);
	    }

	});
	final Button jqlSearch = (Button) view.findViewById(R.id.jql);
	final Button txtSearch = (Button) view.findViewById(R.id.text);
	final Button idSearch = (Button) view.findViewById(R.id.id);

	Button cancel = (Button) view.findViewById(R.id.cancel);
	cancel.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		onFocus(false, panel);
	    }
	});

	mEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard's search action runs a text search. Returning false keeps the editor's
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		    search("T");
		}
		return false;
	    }
	});

	View.OnClickListener doSearch = new View.OnClickListener() {
	    public void onClick(View v) {
		// Buttons are told apart by identity: the JQL button uses "J", the text button "T", and
		// any other view, the id button, "Jkey=".
		if (v.equals(jqlSearch)) {
		    search("J");
		} else if (v.equals(txtSearch)) {
		    search("T");
		} else {
		    search("Jkey=");
		}
	    }
	};

	jqlSearch.setOnClickListener(doSearch);
	txtSearch.setOnClickListener(doSearch);
	idSearch.setOnClickListener(doSearch);
    }

    /**
     * Example: the id button with " ABC-1 " typed builds the list id "Jkey=ABC-1" from the prefix
     * and the trimmed text. Once sIsPreviewOver is set, only "Jkey=" searches still open. The
     * event is logged either way, with "over" recording the flag.
     */
    public void search(String prefix) {
	HashMap<String, String> data = new HashMap<String, String>();
	data.put("text", "Search");
	data.put("id", prefix);
	data.put("over", Boolean.toString(EvdefenApp.sIsPreviewOver));
	onItemClick(data);

	if (EvdefenApp.sIsPreviewOver && !prefix.startsWith("Jkey=")) {
	    Toast.makeText(EvdefenActivity.this, "Sorry, the preview period has ended. Please buy the full version to continue using this feature.", Toast.LENGTH_LONG).show();
	} else {
	    Intent intent = new Intent(this, BugListActivity.class);
	    intent.putExtra("id", prefix + mEditBox.getText().toString().trim());
	    intent.putExtra("name", StringUtils.capitalize("search"));
	    startActivity(intent);
	}
    }

    @Override
    public void refresh() {
	// Occasionally prompt Lite users to upgrade, less likely each time
	if (EvdefenApp.sFlavor == EvdefenApp.Flavor.LITE) {
		// mDone starts at 1, so the first chance is 0.15. After a prompt mDone becomes 10 (0.015),
		// then 100 (0.0015). The counter lives in this instance only, so a new activity starts
		// again at 0.15.
		if (Math.random() < 0.15 / mDone) {
			mDone *= 10;
			showUpgrade();
		}
	}
	// The adapter's items are replaced with the stored home items on every refresh, whether or not
	// a prompt was shown.
	mAdapter.notifyDataSetChanged(EvdefenApp.sStorage.retrieveHomeItems());
    }

    public void sendEmail() {
	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	emailIntent.setType("plain/text");
	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "help@helpdesk.example" });
	String subject = this.getString(R.string.app_name) + " for Android";
	try {
	    // If the package lookup fails, the subject goes out without a version and the error is
	    // only logged.
	    subject += " v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	} catch (PackageManager.NameNotFoundException e) {
	    Log.e("Settings", e.getMessage(), e);
	}
	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	startActivity(emailIntent);
    }

    public void showUpgrade() {
	// The dialog can't be cancelled, so the user must pick Upgrade, Email or Later. Each button
	// logs "onUpgrade" with "which" set to now, email or later, plus the user id.
	AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setIcon(R.drawable.evdefen_medium).setMessage(
		"During the preview period, you can access all features of the full version except that we limit a small number of issues retrieved per list.\n\nPlease consider buying an enterprise license or upgrading to the full version if you want to continue using all of the features of Evdefen.\n\nContact help@helpdesk.example for more details.").setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("which", "now");
		map.put("id", FlurryEvent.getUserId(null));
		FlurryEvent.onEvent("onUpgrade", map);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evdefen.android.apps.jira.paid")));
	    }
	}).setNeutralButton("Email", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("which", "email");
		map.put("id", FlurryEvent.getUserId(null));
		FlurryEvent.onEvent("onUpgrade", map);
		sendEmail();
	    }
	}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("which", "later");
		map.put("id", FlurryEvent.getUserId(null));
		FlurryEvent.onEvent("onUpgrade", map);
		dialog.dismiss();
	    }
	}).create();
	dialog.setCancelable(false);
	dialog.setCanceledOnTouchOutside(false);
	dialog.show();
    }

    @Override
    public void verifySettings() {
	// Until VERIFIED_SETTINGS is stored as true, LoginActivity opens. After verification,
	// afterVerifiedSettings runs before refresh loads the home items.
	if (EvdefenApp.sSharedPrefs.getBoolean(Prefs.VERIFIED_SETTINGS, false) == false) {
	    Intent intent = new Intent(this, LoginActivity.class);
	    startActivity(intent);
	} else {
	    EvdefenApp.afterVerifiedSettings();
	    refresh();
	}
    }

    public void firstRunStuff() {
	// FIRST_RUN_V5 defaults to true, so without a stored value the welcome dialog appears and
	// verifySettings waits for its OK button. Otherwise verifySettings runs only while
	// LoginActivity.RUN_ONCE is false.
	if (EvdefenApp.sSharedPrefs.getBoolean(Prefs.FIRST_RUN_V5, true)) {
	    showWelcome();
	} else if (LoginActivity.RUN_ONCE == false) {
	    verifySettings();
	}
    }

    public void showWelcome() {
	AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setIcon(R.drawable.evdefen_medium).setMessage(R.string.welcome_details).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		// The flag is cleared first so firstRunStuff takes its other branch next time. Then the
		// info dialog is shown and verifySettings runs, which may start LoginActivity on top of
		// it.
		Prefs.setFalse(Prefs.FIRST_RUN_V5);
		showInfo();
		verifySettings();
	    }
	}).create();
	dialog.setCancelable(false);
	dialog.setCanceledOnTouchOutside(false);
	dialog.show();
    }

    public void showInfo() {
	AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.info_details).setPositiveButton("Done", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	    }
	}).create();
	dialog.setCancelable(true);
	dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	boolean result = super.onCreateOptionsMenu(menu);
	menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
	menu.add(0, MENU_INFO, 0, "Info").setIcon(android.R.drawable.ic_menu_info_details);
	menu.add(0, MENU_EMAIL, 0, "Support").setIcon(android.R.drawable.ic_menu_send);
	menu.add(0, MENU_PREFERENCES, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);

	return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case MENU_REFRESH:
	    // A manual refresh restarts SyncService only when it is not already running; otherwise it
	    // only shows a toast.
	    if (SyncService.isRunning() == false) {
		Toast.makeText(this, R.string.refreshing, Toast.LENGTH_SHORT).show();
		SyncService.restart(true);
	    } else {
		Toast.makeText(this, R.string.already_refreshing, Toast.LENGTH_LONG).show();
	    }
	    return true;
	case MENU_PREFERENCES:
	    startActivity(new Intent(this, SettingsActivity.class));
	    return true;
	case MENU_INFO:
	    showInfo();
	    break;
	case MENU_EMAIL:
	    sendEmail();
	    break;
	}
	return false;
    }
}
