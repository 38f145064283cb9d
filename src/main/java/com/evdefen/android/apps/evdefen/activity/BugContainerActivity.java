/*
 * Shows one level of a browsing tree in a single ListView, and the "id" extra picks the kind of
 * list: filters, projects, users or "quick". In quick mode the "quick" extra names either a
 * project key prefixed with "P" or a user. onCreate only installs a "Loading..." placeholder and
 * the listeners; the rows come from refresh, which passes mAdapter to Updater.ShowTask. Taps go
 * through launch: list entries open BugListActivity, while projects and users reopen this activity
 * in quick mode. Ids that still carry the secondary placeholder go first to showSelection, which
 * asks for a value and substitutes it into the id.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.ColorPickerDialog;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.Updater;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.evdefen.list.ContainerItem;
import com.evdefen.android.apps.evdefen.list.DividerItem;
import com.evdefen.android.apps.jira.lite.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BugContainerActivity extends GenericActivity {

    /**
     * Shared with Updater.ShowTask through refresh, and read by position in every click listener.
     */
    GenericAdapter mAdapter;
    /**
     * Mode selector taken from the "id" extra; the listeners compare it with "filters",
     * "projects", "users" and "quick".
     */
    String mIntentId;
    /**
     * "quick" extra: a project key with a leading "P", or a user name that is compared with
     * Prefs.getUsername. It is null when the intent carries no such extra.
     */
    String mQuickId;
    boolean mSecondary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container);

        mIntentId = getIntent().getStringExtra("id");
        mQuickId = getIntent().getStringExtra("quick");

        String name = getIntent().getStringExtra("name");
        setTitle(getString(R.string.app_name) + " > " + name);

        ListView list = (ListView) findViewById(R.id.list);

        ArrayList<GenericItem> items = new ArrayList<GenericItem>();
        // Placeholder row that the list shows until a refresh supplies the real contents.
        items.add(new DividerItem("Loading..."));

        mAdapter = new GenericAdapter(this, items);
        list.setTextFilterEnabled(true);
        list.setAdapter(mAdapter);

        // Applies only to quick mode for a project, which is marked by the "P" prefix on the quick
        // id.
        if ("quick".equals(mIntentId) && mQuickId.startsWith("P")) {
            if (!Prefs.isProjectPopulated(mQuickId)) {
                // The first visit to an unpopulated project starts EnsureProjectTask. On success
                // the list is refreshed so it reflects the downloaded details; on failure the user
                // only gets a warning and the screen stays usable.
                Updater.UpdaterHandlers handler = new Updater.UpdaterHandlers() {
                    @Override
                    public void onFailure(RemoteException e) {
                        Toast.makeText(BugContainerActivity.this, "Warning: Some features may not work as expected.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess() {
                        Toast.makeText(BugContainerActivity.this, "Download complete.", Toast.LENGTH_SHORT).show();
                        BugContainerActivity.this.refresh();
                    }
                };

                // Storage maps the prefixed project key to the raw id that the task needs
                // alongside the key.
                String projectId = EvdefenApp.sStorage.getProjectRawId(mQuickId);

                Toast.makeText(this, "Accessing project for the first time, downloading specific details...", Toast.LENGTH_LONG).show();
                new Updater.EnsureProjectTask(mQuickId, projectId, handler).execute();
            }
        }

        // Dashboard management by long press is offered only for filter and quick lists.
        if ("filters".equals(mIntentId) || "quick".equals(mIntentId)) {
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    ContainerItem info = (ContainerItem) mAdapter.getItem(position);
                    String id = info.getId();
                    boolean ret = true;

                    // An id that still holds the secondary placeholder is a template, not a usable
                    // query, so it is refused and false leaves the long press unconsumed.
                    if (id.contains("!~secondary~!")) {
                        Toast.makeText(BugContainerActivity.this, "Please select sublist first and then use Menu > Manage dashboard", Toast.LENGTH_LONG).show();
                        ret = false;
                    }
                    else {
                        // Builds the dashboard label. With no quick id it is just the row name. A
                        // project quick id drops its "P" and adds " > ", so "PABC" with "Open"
                        // gives "ABC > Open". The current user's id adds no prefix. Any other user
                        // id gives "u1 > Open".
                        EvdefenApp.manageDashboardEntry(BugContainerActivity.this,
                                id, mQuickId == null ? info.getName() : ((mQuickId.startsWith("P") ? mQuickId.substring(1) + " > " : mQuickId.equals(Prefs.getUsername()) ? "" : mQuickId + " > ") + info.getName()),
                                StringUtils.getIconName(info.mIcon), info.mIsFavorite);
                    }

                    return ret;
                }
            });
        }

        // In users mode a long press opens a color picker, seeded with the color stored in the
        // row's data.
        if ("users".equals(mIntentId)) {
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                    final ContainerItem info = (ContainerItem) mAdapter.getItem(position);
                    // Stored as six hex digits without "#", which is why the picker parses "#" +
                    // before.
                    final String before = info.mData.get("color");

                    ColorPickerDialog cpd = new ColorPickerDialog(BugContainerActivity.this, new ColorPickerDialog.OnColorChangedListener() {
                        @Override
                        public void colorChanged(int color) {
                            // Color.red and the other channels return 0 to 255, and toHexString
                            // gives one or two digits. For example, red 10 becomes "a", padded to
                            // "0a", so red 10, green 255 and blue 0 store "0aff00".
                            String red = Integer.toHexString(Color.red(color));
                            String green = Integer.toHexString(Color.green(color));
                            String blue = Integer.toHexString(Color.blue(color));
                            // pad each channel to two hex digits
                            if (red.length() == 1) red = "0" + red;
                            if (green.length() == 1) green = "0" + green;
                            if (blue.length() == 1) blue = "0" + blue;

                            // Passes the user id together with the old and new colors, then
                            // refreshes so the row shows the change.
                            EvdefenApp.sStorage.setColor(info.mData.get("id"), before, red + green + blue);

                            BugContainerActivity.this.refresh();
                        }
                    }, Color.parseColor("#" + before));
                    cpd.show();

                    return true;
                }
            });
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
                ContainerItem info = (ContainerItem) mAdapter.getItem(position);
                String event = null;
                // true opens a bug list. Projects and users set it to false so the tap drills down
                // into this activity in quick mode instead.
                boolean list = true;

                if ("filters".equals(mIntentId)) {
                    event = "onFilterClick";
                } else if ("projects".equals(mIntentId)) {
                    event = "onProjectClick";
                    list = false;
                } else if ("users".equals(mIntentId)) {
                    event = "onUserClick";
                    list = false;
                } else if ("quick".equals(mIntentId)) {
                    event = "onQuickClick";

                    String id = info.getId();
                    // Template ids are resolved through showSelection before anything is launched.
                    if (id.contains("!~secondary~!")) {
                        showSelection(id, info.getName());
                        return;
                    }
                }

                // Any other mode, including an unknown one, reaches this line with event still
                // null.
                launch(list, event, info.getId(), info.getName(), info.mData);
            }
        });
    }

    /**
     * Parses the template id. For an id such as Pproject="ABC" and priority=!~secondary~! order by
     * updated desc, "which" is the word between the last space and the last '=' before the
     * placeholder, here "priority". The project is taken from after the first '=', skipping one
     * character on each side of the value up to the next space, giving "PABC".
     */
    public void showSelection(final String id, String name) {
        int replaceOffset = id.indexOf("!~secondary~!");
        int equalOffset = id.lastIndexOf('=', replaceOffset);
        int spaceOffset = id.lastIndexOf(' ', equalOffset);
        final String which = id.substring(spaceOffset + 1, equalOffset);

        int projectIndex = id.indexOf('=') + 1;
        final String project = "P" + id.substring(projectIndex + 1, id.indexOf(' ', projectIndex) - 1);

        // Stays null when "which" is none of the four handled kinds, and then the method returns
        // without any dialog or toast.
        ArrayList<String> tmpValues = null;
        if (which.equals("priority")) {
            tmpValues = EvdefenApp.sStorage.retrievePriorities();
            // Only priorities get an extra "All" choice, placed first.
            tmpValues.add(0, "All");
        }
        else if (which.equals("component")) {
            tmpValues = EvdefenApp.sStorage.retrieveComponents(project);
        }
        else if (which.equals("fixVersion")) {
            tmpValues = EvdefenApp.sStorage.retrieveVersions(project);
        }
        else if (which.equals("assignee") || which.equals("reporter")) {
            tmpValues = EvdefenApp.sStorage.retrieveUsers();
        }

        if (tmpValues != null) {
            final ArrayList<String> values = tmpValues;

            // An empty choice list ends in a toast instead of an empty dialog.
            if (!values.isEmpty()) {
                AlertDialog ad = new AlertDialog.Builder(this).setItems(values.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();

                        String item = values.get(position);
                        String newId;
                        String newName;

                        // The "All" check is limited to priority, so an item literally named "All"
                        // in another kind is substituted like any other item.
                        if (item.equals("All") && which.equals("priority")) {
                            // Replaces the whole query with an unresolved-by-priority query for
                            // the project, with the "P" removed; "PABC" gives "Pproject=ABC and
                            // resolution=unresolved ...".
                            newId = "Pproject=!~id~! and resolution=unresolved order by priority desc, updated desc".replace("!~id~!", project.substring(1));
                            newName = "By Priority";
                        }
                        else {
                            // StringUtils splits the chosen item into the id that goes into the
                            // query and the rest, which is used as a display name.
                            String secondary = StringUtils.extractId(item);
                            newId = id.replace("!~secondary~!", secondary);

                            newName = StringUtils.extractRest(item);

                            // Reporter lists are titled "By <id>" and assignee lists are titled
                            // with the bare id; the other kinds keep the extracted rest.
                            if (which.equals("reporter")) {
                                newName = "By " + secondary;
                            }
                            else if (which.equals("assignee")) {
                                newName = secondary;
                            }
                        }

                        // Event data: the resulting query, the kind, the chosen item and the
                        // number of choices, which for priority includes the added "All".
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("id", newId);
                        data.put("which", which);
                        data.put("selected", item);
                        data.put("total", Integer.toString(values.size()));

                        BugContainerActivity.this.launch(true, "onAdvancedClick", newId, newName, data);
                    }
                }).create();
                // Only touches outside the dialog are blocked from dismissing it.
                ad.setCanceledOnTouchOutside(false);
                ad.show();
            }
            else {
                Toast.makeText(this, "Sorry, none found.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens either a bug list or a deeper level of this activity, and records the event after the
     * activity has been started. The event may be null when the mode was not recognized.
     */
    public void launch(boolean list, String event, String id, String name, HashMap<String, String> data) {
        Intent i;

        if (list) {
            i = new Intent(this, BugListActivity.class);
            i.putExtra("id", id);

            // Prefixes the list title with the quick context: "PABC" with "Open" becomes "ABC >
            // Open", while a user id "u1" gives "u1 > Open".
            if (!TextUtils.isEmpty(mQuickId)) {
                if (mQuickId.charAt(0) == 'P') {
                    name = mQuickId.substring(1) + " > " + name;
                }
                else {
                    name = mQuickId + " > " + name;
                }
            }

            i.putExtra("name", name);
        } else {
            // Drills down: the clicked row's id becomes the child's quick id, and the child runs
            // in quick mode.
            i = new Intent(this, BugContainerActivity.class);
            i.putExtra("id", "quick");
            i.putExtra("name", name);
            i.putExtra("quick", id);
        }

        startActivity(i);
        FlurryEvent.onEvent(event, data);
    }

    @Override
    public void refresh() {
        refresh(false);
    }

    /**
     * The task key is the mode id, with the quick id appended when one is set; "quick" plus "PABC"
     * gives "quickPABC". The menu's refresh passes force true, and the plain refresh() passes
     * false.
     */
    public void refresh(boolean force) {
        String id = mIntentId;
        if (!TextUtils.isEmpty(mQuickId)) id += mQuickId;

        new Updater.ShowTask(Updater.UpdaterType.CONTAINER_LIST, id, mAdapter, force, null, true).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id must match the case in onOptionsItemSelected.
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Only the refresh item is handled. Every other item returns false without being passed to
        // the superclass.
        switch (item.getItemId()) {
            case MENU_REFRESH:
                refresh(true);
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }
}
