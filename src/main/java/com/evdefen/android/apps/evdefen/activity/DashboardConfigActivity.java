/*
 * Lets the user create or edit one dashboard entry, which is either a favorite filter or a
 * free-text JQL query, with a display name and an icon. onCreate wires the views and listeners,
 * and the base class's onResume calls refresh, which fills the three spinners and the fields once
 * from storage and from the launching intent's extras. The "which" spinner decides whether the
 * filter spinner or the query field is shown. OK checks the matching input, encodes it with an "F"
 * or "J" prefix and saves it under the id the screen was opened with. Spinner positions and typed
 * text are kept across recreation through the instance state bundle.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.JqlQuery;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.jira.lite.R;

import java.util.ArrayList;
import java.util.Set;

public class DashboardConfigActivity extends GenericActivity
{
	/**
	 * Position 0 means favorite filter and 1 means JQL query; both listeners, the OK handler and
	 * refresh rely on this order.
	 */
	Spinner mWhich;
	Spinner mIcon;
	Spinner mFilter;
	
	/**
	 * Key of the entry being edited, taken from the intent. In refresh its first character picks
	 * the mode ('F' for a filter) and the rest is the filter id or the query text; on save it is
	 * passed back unchanged.
	 */
	String mId;
	/**
	 * Fallbacks from the intent: the name is used when nothing is stored for mId, and the icon is
	 * matched by substring against the icon labels when the stored icon matches none.
	 */
	String mSuggestedName;
	String mSuggestedIcon;
	
	EditText mName;
	EditText mDetail;
	
	Button mOk;
	Button mCancel;
	
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.config);
        
        setTitle(getString(R.string.app_name) + " > " + "Manage Dashboard Entry");
        
        if (EvdefenApp.sIsPreviewOver)
        {
        	Toast.makeText(this, "Sorry, preview is over. Please buy the full version to continue using this functionality.", Toast.LENGTH_LONG).show();
        	finish();
        }

        // Read here because refresh runs later from onResume and needs mId to be non-null and at
        // least one character long.
        mId = getIntent().getStringExtra("id");
       	mSuggestedName = getIntent().getStringExtra("name");
       	mSuggestedIcon = getIntent().getStringExtra("icon");
                
        mName = (EditText)findViewById(R.id.name);
        mDetail = (EditText)findViewById(R.id.detail);
        mIcon = (Spinner)findViewById(R.id.icon);
        mWhich = (Spinner)findViewById(R.id.which);
        mFilter = (Spinner)findViewById(R.id.filter);
        
        mOk = (Button)findViewById(R.id.ok);
        mCancel = (Button)findViewById(R.id.cancel);
        
        // Both start hidden; the mWhich listener reveals the one for the selected mode once
        // refresh has given it an adapter and a selection.
        mFilter.setVisibility(View.GONE);
        mDetail.setVisibility(View.GONE);
        
        mWhich.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) 
			{
				// For positions 0 and 1 exactly one of the two inputs is visible.
				mFilter.setVisibility((position == 0 ? View.VISIBLE : View.GONE));
				mDetail.setVisibility((position == 1 ? View.VISIBLE : View.GONE));
				
				if (position == 0)
				{
					mFilter.setSelection(mFilter.getSelectedItemPosition());
				}			
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				mFilter.setVisibility(View.GONE);
				mDetail.setVisibility(View.GONE);				
			}
        });
      
        View.OnClickListener onOk = 
        	new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				// The name is checked first, then the input for the chosen mode; each failure
				// shows a toast and leaves the screen open.
				if (TextUtils.isEmpty(mName.getText().toString()))
				{
					Toast.makeText(DashboardConfigActivity.this, "Please enter a name that will appear in the dashboard.", Toast.LENGTH_SHORT).show();
				}
				else
				{					
					boolean filter = mWhich.getSelectedItemPosition() == 0;
					
					if (!filter && TextUtils.isEmpty(mDetail.getText().toString()))
					{
						Toast.makeText(DashboardConfigActivity.this, "Please enter a valid JQL query.", Toast.LENGTH_SHORT).show();
					}
					else if (filter && mFilter.getSelectedItem() == null)
					{
						Toast.makeText(DashboardConfigActivity.this, "Please choose a favorite filter.", Toast.LENGTH_SHORT).show();
					}
					else
					{				
						String id = DashboardConfigActivity.this.mId;
						
						// Encodes the entry as a one-letter type plus payload. A filter label
						// becomes "F" plus the id that StringUtils.extractId returns for it, and
						// the query "status = Open" becomes "Jstatus = Open". This is the same
						// prefix layout that refresh reads from mId.
						String value = filter ? "F" + StringUtils.extractId(mFilter.getSelectedItem().toString()) : "J" + mDetail.getText().toString();
						
						String icon = mIcon.getSelectedItem().toString();
						// Labels are built in refresh as a capitalized key plus " icon", so
						// cutting at the first space and lowercasing gives back the key: "Bug
						// icon" becomes "bug".
						icon = icon.substring(0, icon.indexOf(' ')).toLowerCase();
																
						// Saves under the original mId even if the mode or the filter was changed,
						// then closes the screen.
						EvdefenApp.sStorage.updateDashboardEntry(id, value, mName.getText().toString(), icon);
						
						DashboardConfigActivity.this.finish();
					}
				}
			}        	
        };
        
        mOk.setOnClickListener(onOk);
        
        View.OnClickListener onCancel = 
        	new View.OnClickListener()
        {

			@Override
			public void onClick(View view) 
			{
				finish();
			}        	
        };
        
        mCancel.setOnClickListener(onCancel);    
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	// Keeps spinner positions and raw text; onRestoreInstanceState puts them back after
    	// rebuilding the adapters.
    	outState.putInt("which", mWhich.getSelectedItemPosition());
    	outState.putInt("icon", mIcon.getSelectedItemPosition());
    	outState.putInt("filter", mFilter.getSelectedItemPosition());
    	outState.putString("name", mName.getText().toString());
    	outState.putString("detail", mDetail.getText().toString());
    	
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Builds the screen first, so the saved values land on its adapters and the refresh on
    	// resume keeps them.
    	refresh();
    	
    	mWhich.setSelection(savedInstanceState.getInt("which"));
    	mIcon.setSelection(savedInstanceState.getInt("icon"));
    	mFilter.setSelection(savedInstanceState.getInt("filter"));
    	mName.setText(savedInstanceState.getString("name"));
    	mDetail.setText(savedInstanceState.getString("detail"));
	}

	@Override
    public void refresh() 
    {
       	// Runs from onResume, but builds the screen only once, so the user's edits and restored
       	// values survive later resumes. No stored query means a new entry, so the button reads
       	// "Save".
       	if (mWhich.getAdapter() != null)
       	{
       		return;
       	}
       	JqlQuery query = EvdefenApp.sStorage.retrieveDashboardQuery(mId);
       	
       	// Example: mId "F10100" selects filter mode with value "10100", and "Jassignee = me"
       	// selects query mode with value "assignee = me", which is placed in the query field.
       	final boolean filter = mId.startsWith("F");
       	final String value = mId.substring(1);
       	int filterFound = -1;
       	String detail = null;
       	String icon = null;
       	
       	if (query != null)
       	{
       		// A stored entry's text becomes the default name, and its icon is turned into a lookup
       		// key for the icon matching below.
       		detail = query.mText;
       		icon = StringUtils.getIconName(query.mIcon);
       		
       		mOk.setText("Update");
       	}
       	else
       	{
       		mOk.setText("Save");
       	}
       	
       	// This order sets the position meaning used throughout: 0 is a filter, 1 is a query.
       	String[] which = {"Favorite Filter", "JQL Query"};
       	
    	ArrayAdapter<String> entries = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 0, which);
    	entries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mWhich.setAdapter(entries);
        
        // Each stored filter has a one-character prefix that is dropped for display. The entry
        // whose extracted id equals value gives the first selection, and with duplicates the last
        // match wins. If none matches, filterFound stays -1 and the spinner keeps its default
        // position.
        ArrayList<String> tmp = EvdefenApp.sStorage.retrieveFilters();
        final String[] filters = new String[tmp.size()];

        int index = 0;
        
        for (String f : tmp)
        {
        	f = f.substring(1);
        	
        	if (StringUtils.extractId(f).equals(value))
        	{
        		filterFound = index;
        	}

        	filters[index++] = f;
        }
                
        entries = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 0, filters);
    	entries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFilter.setAdapter(entries);
        
        mFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) 
			{
				// Picking a filter replaces the name with the label text after its first space.
				// For a label with no space, indexOf returns -1, so the whole label is used.
				mName.setText(filters[position].substring(filters[position].indexOf(" ") + 1));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
        	
        });
        
        // This selection drives the mWhich listener, which shows the matching input.
        mWhich.setSelection(filter ? 0 : 1);
        
        if (filter)
        {
        	if (filterFound != -1)
        	{
        		mFilter.setSelection(filterFound);
        	}
        }
        else
        {
            mDetail.setText(value);
        }
        
        // A stored entry keeps its saved name; otherwise the suggested name from the intent is
        // shown.
        if (detail != null)
        {
        	mName.setText(detail);
        }
        else
        {
        	mName.setText(mSuggestedName);
        }
        
        // Labels and keys are filled in the same loop, so selectedIcon indexes iconStrings
        // directly; the order is whatever the map's key set iterates.
        Set<String> iconSet = StringUtils.sIconLookup.keySet();
        String[] iconStrings = new String[iconSet.size()];
        int i = 0;
        
        int selectedIcon = -1;
        
        for (String ico : iconSet)
        {
        	if (ico.equals(icon))
        	{
        		selectedIcon = i;
        	}
        	
        	iconStrings[i++] = StringUtils.capitalize(ico) + " icon";
        }
       
        entries = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 0, iconStrings);
    	entries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mIcon.setAdapter(entries);
        
        // With no stored icon match, the first label that contains the suggested icon is chosen;
        // for example, "bug" matches "bug icon" after lowercasing. If nothing matches, the spinner
        // stays at its first item.
        if (selectedIcon == -1)
        {
        	i = 0;
        	
        	for (String ico : iconStrings)
        	{
        		if (ico.toLowerCase().contains(this.mSuggestedIcon))
        		{
        			mIcon.setSelection(i);
        			break;
        		}
        		
        		i++;
        	}
        }
        else
        {
        	mIcon.setSelection(selectedIcon);
        }
    }
}
