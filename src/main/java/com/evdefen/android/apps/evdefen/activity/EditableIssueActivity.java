/*
 * Screen that either creates a new issue or edits an existing one, chosen by whether the launching
 * intent carries a "key" extra. onCreate wires the views and buttons, and refresh fills the
 * spinners and multi-select buttons from local storage. It restores field values from the
 * saved-state bundle when there is one, otherwise from the intent extras. Selected components and
 * versions live as button text joined by "; ", and custom fields as "id: value" lines; both are
 * parsed back into remote objects on submit. The ok button runs OnOkTask, which sends a new issue
 * or a list of changed fields in the background and then opens the created issue or closes the
 * screen.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.atlassian.jira.rpc.soap.beans.RemoteComponent;
import com.atlassian.jira.rpc.soap.beans.RemoteCustomFieldValue;
import com.atlassian.jira.rpc.soap.beans.RemoteFieldValue;
import com.atlassian.jira.rpc.soap.beans.RemoteGeneric;
import com.atlassian.jira.rpc.soap.beans.RemoteIssue;
import com.atlassian.jira.rpc.soap.beans.RemoteVersion;
import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.Updater;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.model.Bug;
import com.evdefen.android.apps.evdefen.model.CustomField;
import com.evdefen.android.apps.evdefen.service.SyncService;
import com.evdefen.android.apps.jira.lite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Both modes share one activity; mCreate decides which branch onCreate, refresh, extractText and
 * OnOkTask take.
 */
public class EditableIssueActivity extends GenericActivity {
	/**
	 * The *_DEFAULT strings are placeholder labels for buttons with nothing chosen; refresh and
	 * extractCustomFieldsVector compare button text against them, so changing one changes what is
	 * read back as empty.
	 */
	protected static final String AFFECTS_VER_DEFAULT = "Select Affects Version(s)";
	/**
	 * Offered as the first assignee entry only in create mode; extractText turns it into "-1".
	 */
	private static final String AUTOMATIC = "Automatic Assignee";
	protected static final String COMPONENTS_DEFAULT = "Select Components";
	private static final String CUSTOM_DEFAULT = "Add Custom Fields";
	protected static final String FIX_VER_DEFAULT = "Select Fix Version(s)";
	/**
	 * Due button text while no date is chosen; refresh also falls back to it when the stored due
	 * value is empty.
	 */
	public static final String SELECT_DUE_DATE = "Select Due Date";
	/**
	 * Every selected multi-select entry is followed by this, e.g. "A (1); B (2); ", and extractIds
	 * splits on it.
	 */
	public static final String SEPARATOR = "; ";
	Button mAffects;
	Spinner mAssignee;
	Button mCancel;
	EditText mComment;
	Button mComponents;
	boolean mCreate;
	Button mCustom;
	EditText mDescription;
	Button mDue;
	EditText mEnvironment;
	Button mFix;
	/**
	 * Loaded from storage on the first subtask type selection and reused for later selections.
	 */
	ArrayList<String> mIssueList;
	String mKey;
	Button mOk;
	/**
	 * Intent extras; initial field values come from here unless mSaved exists, and updateIssue
	 * reads the "updated" value from it.
	 */
	Bundle mOriginal;
	Spinner mParentIssues;
	Spinner mPriority;
	Spinner mProject;
	/**
	 * Set by onRestoreInstanceState; when non-null, refresh prefers it over mOriginal.
	 */
	Bundle mSaved;
	EditText mSummary;
	Spinner mType;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.issue_details);
		String subtitle;
		
		mOriginal = getIntent().getExtras();
		mKey = mOriginal.getString("key");
		// No key in the extras means a new issue is being created.
		mCreate = (mKey == null);
		mComment = (EditText) findViewById(R.id.comment);
		mProject = (Spinner) findViewById(R.id.project);
		mCustom = (Button) findViewById(R.id.custom);
		// Comments can only be added to an existing issue, and custom fields are only sent on
		// create, so each mode hides the view it does not use; the project of an existing issue is
		// locked.
		if (mCreate) {
			subtitle = " > Create Issue";
			mComment.setVisibility(View.GONE);
		} else {
			subtitle = " >  Edit " + mKey;
			mProject.setEnabled(false);
			mCustom.setVisibility(View.GONE);
		}
		setTitle(getString(R.string.app_name) + subtitle);

		mSummary = (EditText) findViewById(R.id.summary);
		mEnvironment = (EditText) findViewById(R.id.environment);
		mDescription = (EditText) findViewById(R.id.description);
		mType = (Spinner) findViewById(R.id.type);
		mAssignee = (Spinner) findViewById(R.id.assignee);
		mPriority = (Spinner) findViewById(R.id.priority);
		mParentIssues = (Spinner) findViewById(R.id.parent);
		mFix = (Button) findViewById(R.id.fix);
		mAffects = (Button) findViewById(R.id.affects);
		mComponents = (Button) findViewById(R.id.components);
		mDue = (Button) findViewById(R.id.due);
		mDue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the date currently on the button if it parses, otherwise on
				// today.
				Calendar current = Calendar.getInstance();
				String end = mDue.getText().toString();
				Date date = RemoteIssue.getCalendar(end);
				if (date != null) {
					current.setTime(date);
				}
				int year = current.get(Calendar.YEAR);
			    int month = current.get(Calendar.MONTH);
			    int day = current.get(Calendar.DAY_OF_MONTH);
				new DatePickerDialog(EditableIssueActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// DatePicker months are zero-based, so month index 2 with day 5 is written
						// as "year/3/5".
						mDue.setText(year+"/"+(monthOfYear+1)+"/"+dayOfMonth);
					}
				}, year, month, day).show();
			}
		});
		mOk = (Button) findViewById(R.id.ok);
		mOk.setText(mCreate ? "Create" : "Update");
		mCancel = (Button) findViewById(R.id.cancel);

		View.OnClickListener onOk = new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				// A new task is needed for every click because an AsyncTask runs only once;
				// onPreExecute disables both buttons while it runs.
				new OnOkTask().execute();
			}
		};
		
		mOk.setOnClickListener(onOk);
		
		View.OnClickListener onCancel = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		};

		mCancel.setOnClickListener(onCancel);
	}
	
	/**
	 * Each line of the custom button text shaped "id: v1, v2" becomes one field: the id is the
	 * text before the first colon and the values are the comma-separated parts after it, trimmed.
	 * For example "X: a, b" gives id "X" with values "a" and "b". Lines with no colon are skipped,
	 * and empty or placeholder text gives an empty vector.
	 */
	public Vector<RemoteCustomFieldValue> extractCustomFieldsVector() {
		String text = mCustom.getText().toString();
		Vector<RemoteCustomFieldValue> vec = new Vector<RemoteCustomFieldValue>();
		if (!TextUtils.isEmpty(text) && !text.equals(CUSTOM_DEFAULT)) {
			String[] lines = text.split("\n");
			for (String line : lines) {
				int index = line.indexOf(":");
				if (index != -1) {
					Vector<String> values = new Vector<String>();
					for (String value : line.substring(index+1).split(",")) {
						values.add(value.trim());
					}
					vec.add(new RemoteCustomFieldValue(line.substring(0, index), values));
				}
			}
		}
		return vec;
	}
	
	/**
	 * Turns a multi-select button's text into components when the button is mComponents, and into
	 * versions for any other button. Hidden buttons, and text without the separator such as a
	 * placeholder title, give an empty vector.
	 */
	public Vector<RemoteGeneric> extractVector(Button b) {
		String text = b.getText().toString();
		Vector<RemoteGeneric> vec = new Vector<RemoteGeneric>();
		String[] strings;
		if (b.getVisibility() != View.GONE && text != null && text.contains(SEPARATOR)) {
			strings = extractIds(text);
			if (b == mComponents) {
				for (String s : strings) {
					vec.add(new RemoteComponent(s));
				}
			} else {
				for (String s : strings) {
					vec.add(new RemoteVersion(s));
				}
			}
		} else {
			vec = new Vector<RemoteGeneric>();
		}
		
		return vec;
	}

	public String[] extractIds(String text) {
		// String.split drops trailing empty strings, so the trailing separator in "A (1); B (2); "
		// yields just two entries, each passed through StringUtils.extractId.
		String[] strings = text.split(SEPARATOR);
		for (int i = 0; i < strings.length; i++) {
			strings[i] = StringUtils.extractId(strings[i]);
		}
		return strings;
	}
	
	/**
	 * Reads one field as a string for saving or sending. Text views and buttons give their trimmed
	 * text, placeholders included. A spinner gives StringUtils.extractId of its selected item, or
	 * "" when nothing is selected. A null view gives "", and any other view type gives null.
	 */
	public String extractText(View edit) {
		String text;
		if (edit == null) {
			text = "";
		} else if (edit instanceof EditText) {
			text = ((EditText)edit).getText().toString().trim();
		} else if (edit instanceof Button) {
			text = ((Button)edit).getText().toString().trim();
		} else if (edit instanceof Spinner && ((Spinner)edit).getSelectedItem() == null) {
			text = "";
		} else if (edit instanceof Spinner) {
			text = ((Spinner)edit).getSelectedItem().toString();
			// The automatic-assignee entry is inserted only in create mode, and there it is sent
			// as "-1" instead of being passed to extractId.
			if (mCreate && edit.equals(mAssignee) && text.equals(EditableIssueActivity.AUTOMATIC)) {
				text = "-1";
			} else {
				text = StringUtils.extractId(text);
			}
		} else {
			text = null;
		}
		return text;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Values are stored under the same keys refresh reads from mOriginal, so both bundles are
		// restored the same way; spinner values are stored as extracted ids, which find later
		// locates by substring.
		savedInstanceState.putString("summary", extractText(mSummary));
		savedInstanceState.putString("environment", extractText(mEnvironment));
		savedInstanceState.putString("description", extractText(mDescription));
		savedInstanceState.putString("comment", extractText(mComment));
		savedInstanceState.putString("project", extractText(mProject));
		savedInstanceState.putString("assignee", extractText(mAssignee));
		savedInstanceState.putString("priority", extractText(mPriority));
		savedInstanceState.putString("type", extractText(mType));
		savedInstanceState.putString("components", extractText(mComponents));
		savedInstanceState.putString("fixVersions", extractText(mFix));
		savedInstanceState.putString("affectsVersions", extractText(mAffects));
		savedInstanceState.putString("customFields", extractText(mCustom));
		savedInstanceState.putString("due", extractText(mDue));
        super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only keeps the bundle; the values are applied when refresh runs.
		mSaved = savedInstanceState;
	}
	
	/**
	 * Called after a successful create. The saved bundle is wiped too, so a later refresh from it
	 * cannot put back the old text; spinner and multi-select choices stay as they are.
	 */
	public void clearAll() {
		//also wipe the saved ones
		if (mSaved != null) {
			mSaved.putString("summary", "");
			mSaved.putString("description", "");
			mSaved.putString("environment", "");
			mSaved.putString("due", SELECT_DUE_DATE);
		}
		
		mSummary.setText("");
		mEnvironment.setText("");
		mDescription.setText("");
		mDue.setText(SELECT_DUE_DATE);
	}
	
	/**
	 * Shown when create mode lacks cached users, priorities or projects. It cannot be cancelled,
	 * so the user must either start a full sync and stay on the screen, or close the activity.
	 */
	public void showRequireUpdateDialog() {
		AlertDialog dialogDetails = new AlertDialog.Builder(this)
			.setMessage("Requires a full update - proceed now?")
	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface pDialog, int pWhich) {
						SyncService.restart(true);
						pDialog.cancel();
						pDialog.dismiss();
						Toast.makeText(EditableIssueActivity.this, "Updating, please wait...", Toast.LENGTH_LONG).show();
	               }
	           })
	         .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface pDialog, int pWhich) {
						pDialog.dismiss();
						finish();
	               }
	           })
	          .create();
		dialogDetails.setCancelable(false);
		dialogDetails.setCanceledOnTouchOutside(false);
		dialogDetails.show();
	}
	
	@Override
	public void refresh() {
		ArrayList<String> users = EvdefenApp.sStorage.retrieveUsers();
		// An existing issue with no assignee gets an "Unassigned ( )" entry at the top. When its
		// stored assignee is "", find picks index 0, because every string contains "".
		if (!mCreate && TextUtils.isEmpty(mOriginal.getString("assignee"))) {
			users.add(0, "Unassigned ( )");
		}
		
		final ArrayList<String> priorities = EvdefenApp.sStorage.retrievePriorities();
		final ArrayList<String> projects = EvdefenApp.sStorage.retrieveProjects();
		
		// Creating needs all three lists; editing goes on with whatever is cached.
		if (mCreate && (users.isEmpty() || priorities.isEmpty() || projects.isEmpty())) {
			showRequireUpdateDialog();
		} else {
			// With no projects, the project-scoped views are hidden, so extractVector,
			// addIfVisible and addVector skip them.
			if (projects.isEmpty()) {
				mProject.setVisibility(View.GONE);
				mComponents.setVisibility(View.GONE);
				mFix.setVisibility(View.GONE);
				mAffects.setVisibility(View.GONE);
				mType.setVisibility(View.GONE);
				mParentIssues.setVisibility(View.GONE);
			} else {
				ArrayAdapter<String> projectsAdapter = new ArrayAdapter<String>(EditableIssueActivity.this, android.R.layout.simple_spinner_item, 0, projects);
				projectsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mProject.setAdapter(projectsAdapter);
		

				// Every project selection rebuilds the type, component and version fields for that
				// project.
				mProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						/**
						 * Set adapters for multiselect buttons
						 */
						final String pId = "P"+extractText(mProject);
						// Shows whatever is cached right away, then again from onSuccess once
						// EnsureProjectTask has fetched the project's details.
						showProjectFields(pId);
						if (!Prefs.isProjectPopulated(pId)) {
							
							Updater.UpdaterHandlers handler = new Updater.UpdaterHandlers() {
								
								@Override
								public void onSuccess() {
									Toast.makeText(EditableIssueActivity.this, "Download complete.", Toast.LENGTH_SHORT).show();
									showProjectFields(pId);
								}
								
								@Override
								public void onFailure(RemoteException e) {
									Toast.makeText(EditableIssueActivity.this, "Warning: Some features may not work as expected.", Toast.LENGTH_LONG).show();
								}
							};
							String rawId = EvdefenApp.sStorage.getProjectRawId(pId);
							Toast.makeText(EditableIssueActivity.this, "Accessing project for the first time, downloading specific details...", Toast.LENGTH_LONG).show();
							new Updater.EnsureProjectTask(pId, rawId, handler).execute();
						}
					}

					// Fills the type spinner and the three multi-select buttons from this
					// project's stored lists, hiding any view whose list is empty.
					public void showProjectFields(String pId) {
						final ArrayList<String> components = EvdefenApp.sStorage.retrieveComponents(pId);
						final ArrayList<String> versions = EvdefenApp.sStorage.retrieveVersions(pId);
						final ArrayList<String> types = EvdefenApp.sStorage.retrieveBugTypes(pId);
						if (types.isEmpty()) {
			    			mType.setVisibility(View.GONE);
			    		} else {
			    			mType.setVisibility(View.VISIBLE);
		    				ArrayAdapter<String> typesAdapter = new ArrayAdapter<String>(EditableIssueActivity.this, android.R.layout.simple_spinner_item, 0, types);
							typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							
							mType.setAdapter(typesAdapter);
							mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	
								@Override
								public void onItemSelected(AdapterView<?> arg0,
										View arg1, int position, long arg3) {
									// The parent issue spinner appears only while creating an
									// issue whose type name ends with StringUtils.SUBTASK.
									if (mCreate && types.get(position).endsWith(StringUtils.SUBTASK)) {
				    					mParentIssues.setVisibility(View.VISIBLE);
				    					if (mIssueList == null) {
				    						mIssueList = EvdefenApp.sStorage.retrieveIssues();
				    					}
				    					ArrayAdapter<String> parentIssuesAdapter = new ArrayAdapter<String>(EditableIssueActivity.this, android.R.layout.simple_spinner_item, 0, mIssueList);
										parentIssuesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										mParentIssues.setAdapter(parentIssuesAdapter);
				    				} else {
				    					mParentIssues.setVisibility(View.GONE);
				    				}
								}
	
								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
									mParentIssues.setVisibility(View.GONE);
								}});
							// The type is restored from the saved state if any, otherwise from the
							// intent extras.
							Bundle bundle = mSaved == null ? mOriginal : mSaved; 
			    			mType.setSelection(find(types, bundle.getString("type")));
			    		}
						if (components.isEmpty()) {
			    			mComponents.setVisibility(View.GONE);
			    		} else {
			    			/**
			    			 * Multi-select
			    			 */
			    			mComponents.setVisibility(View.VISIBLE);
			    			// The listener holds the selection flags. With no saved state they
			    			// come from the extras via process (matching space-separated tokens by
			    			// substring); otherwise they come from the saved button text via
			    			// refresh (matching exact "value; " entries).
			    			MultiSelectClickListener ocl = new MultiSelectClickListener(COMPONENTS_DEFAULT, components.toArray(new CharSequence[]{}));
			    			mComponents.setOnClickListener(ocl);
							/**
							 * Only processes components if saved state is null
							 */
			    			if (mSaved == null) {
			    				process(ocl, mOriginal.getString("components"));
			    			} else {
			    				String comp = mSaved.getString("components");
				    			ocl.refresh(comp);
			    			}
			    			// Writes the selections back as button text, which is what
			    			// extractVector and onSaveInstanceState read.
			    			ocl.done(mComponents);
			    		}
						
						if (versions.isEmpty()) {
			    			mFix.setVisibility(View.GONE);
			    			mAffects.setVisibility(View.GONE);
			    		} else {
			    			mFix.setVisibility(View.VISIBLE);
			    			mAffects.setVisibility(View.VISIBLE);
							CharSequence[] vers = versions.toArray(new CharSequence[]{});

							// Fix and affects versions share one values array, but each listener
							// has its own selection flags.
							MultiSelectClickListener focl = new MultiSelectClickListener(FIX_VER_DEFAULT, vers);
				    		mFix.setOnClickListener(focl);

							MultiSelectClickListener aocl = new MultiSelectClickListener(AFFECTS_VER_DEFAULT, vers);
				    		mAffects.setOnClickListener(aocl);
				    		
				    		if (mSaved == null) {
				        		process(focl, mOriginal.getString("fixVersions"));

				        		process(aocl, mOriginal.getString("affectsVersions"));
				    		} else {
				    			String fix = mSaved.getString("fixVersions");
				    			focl.refresh(fix);
				    			
				    			String aff = mSaved.getString("affectsVersions");
				    			aocl.refresh(aff);
				    		}
				    		focl.done(mFix);
				    		aocl.done(mAffects);

			    		}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
		    			mComponents.setVisibility(View.GONE);
		    			mFix.setVisibility(View.GONE);
		    			mAffects.setVisibility(View.GONE);
					}});
		

				
			}
			
			// Custom fields appear as "name (id)" entries. Picking one opens a text prompt, and Ok
			// adds an "id: text" line to the custom button.
			final HashMap<String, CustomField> custom = EvdefenApp.sStorage.getCustomFields();
			if (!custom.isEmpty()) {
				final ArrayList<String> customItems = new ArrayList<String>();
				for (CustomField field : custom.values()) {
					customItems.add(field.mName + " ("+field.mId+")");
				}
				
	    		mCustom.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				final AlertDialog.Builder builderSingle = new AlertDialog.Builder(
	    						EditableIssueActivity.this);
	    				builderSingle.setTitle("Select a custom field");

	    				builderSingle.setItems(customItems.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						AlertDialog.Builder builderInner = new AlertDialog.Builder(
	    								EditableIssueActivity.this);
	    						
	    						String title = customItems.get(which);
	    						builderInner.setMessage(title);
	    						final String id = StringUtils.extractId(title);

	    						final EditText in = new EditText(EditableIssueActivity.this) ;
	    						builderInner.setView(in);

	    						builderInner.setNegativeButton("Cancel",
	    								new DialogInterface.OnClickListener() {
	    							@Override
	    							public void onClick(DialogInterface dialog, int which) {
	    							}
	    						});

	    						builderInner.setPositiveButton("Ok",
	    								new DialogInterface.OnClickListener() {
	    							@Override
	    							public void onClick(DialogInterface dialog, int which) {
	    								String before = mCustom.getText().toString();
	    								if (before.equals(CUSTOM_DEFAULT)) {
	    									before = "";
	    								}
	    								String text = in.getText().toString();
	    								String s;
	    								if (TextUtils.isEmpty(text)) {
	    									s = "";
	    								} else {
	    									s = "\n"+id+": "+text;
	    								}
	    								//remove duplicates
	    								before = before.replaceAll("(?m)^"+id+": [^\n]*", "");
	    								mCustom.setText((before+s).trim());
	    							}
	    						});
	    						builderInner.show();
	    					}
	    				});
	    				builderSingle.show();
	    			}
	    		});
			} else {
				mCustom.setVisibility(View.GONE);
			}
			
			ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 0, priorities);
			priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mPriority.setAdapter(priorityAdapter);
	
			// Added after the create-mode check above, so the automatic entry sits at index 0 only
			// when creating.
			if (mCreate) users.add(0, AUTOMATIC);
			
			ArrayAdapter<String> usersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 0, users);
			usersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mAssignee.setAdapter(usersAdapter);
			
			// Saved state wins over the intent extras; an empty due value or empty custom text
			// falls back to the placeholder labels.
			Bundle use = (mSaved == null) ? mOriginal : mSaved; 
			if (use != null) {
				mDescription.setText(use.getString("description"));
				mSummary.setText(use.getString("summary"));
				mEnvironment.setText(use.getString("environment"));
				String due =  use.getString("due");
				mDue.setText(TextUtils.isEmpty(due) ? SELECT_DUE_DATE : due);
				mComment.setText(use.getString("comment"));

				String customText =  use.getString("customFields");
				mCustom.setText(TextUtils.isEmpty(customText) ? CUSTOM_DEFAULT : customText);
				if (!projects.isEmpty()) {
					mProject.setSelection(find(projects, use.getString("project")));
				}
				mPriority.setSelection(find(priorities, use.getString("priority")));
				mAssignee.setSelection(find(users, use.getString("assignee")));
			} 
		}
	}
	
	/**
	 * Seeds selections from a space-separated string of tokens: a value is selected if it contains
	 * any token. For example "1.0 2.0" against "1.0 (10)", "2.0 (11)", "3.0 (12)" selects the
	 * first two. An empty string clears all selections.
	 */
	public void process(MultiSelectClickListener ocl, String str) {
		if (TextUtils.isEmpty(str)) {
			ocl.refresh(null);
		} else {
			int count;
			String[] toks = str.split(" ");
			count = ocl.mSelections.length;
			boolean selected;
			for (int i = 0; i < count; i++) {
				selected = false;
				for (int j = 0; j < toks.length; j++) {
					if (((String) ocl.mValues[i]).contains(toks[j])) {
						selected = true;
						break;
					}
				}
				ocl.mSelections[i] = selected;
			}
		}
	}
	
	/**
	 * Returns the index of the first entry that contains toFind as a substring, or -1 when the
	 * list is null or empty, toFind is null or nothing matches. For example, finding "4" in
	 * ["Major (3)", "Minor (4)"] gives 1.
	 */
	public int find(ArrayList<String> list, String toFind) {
		int ret = -1;
		String current;
		if (list != null && !list.isEmpty()) {
			if (toFind != null) {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					current = list.get(i);
					if (current.contains(toFind)) {
						ret = i;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Owns the choice labels and a parallel array of flags. The dialog edits the flags in place,
	 * done renders them as button text, and refresh parses button text back into flags.
	 */
	class MultiSelectClickListener implements View.OnClickListener {
		CharSequence[] mValues;
		boolean[] mSelections;
		String mTitle;

		public MultiSelectClickListener(String title, CharSequence[] values) {
			this.mValues = values;
			mSelections = new boolean[mValues.length];
			this.mTitle = title;
		}

		/**
		 * Each selected value is followed by the separator, e.g. flags [true, false, true] over
		 * [A, B, C] give "A; C; "; with nothing selected the button shows the title.
		 */
		public void done(final Button b) {
			String out = "";
			for (int i = 0; i < mSelections.length; i++) {
				if (mSelections[i]) {
					out += mValues[i]+SEPARATOR;
				}
			}
			if (TextUtils.isEmpty(out)) {
				out = mTitle;
			}
			b.setText(out);
		}
		
		/**
		 * Empty text or the title clears every flag; otherwise a value counts as selected only
		 * when the text contains that value followed by the separator.
		 */
		public void refresh(final String text) {
			if (TextUtils.isEmpty(text) || text.equals(mTitle)) {
				int count = mSelections.length;
				for (int i = 0; i < count; i++) {
					mSelections[i] = false;
				}
			} else {
				int count = mSelections.length;
				for (int i = 0; i < count; i++) {
					mSelections[i] = text.contains(mValues[i]+SEPARATOR);
				}
			}
		}
		
		public void onClick(View v) {
			final Button b = (Button)v;
			// Rebuilding the flags from the button text first throws away changes made in a dialog
			// that was cancelled, since the checkbox handler edits the flags directly.
			refresh(b.getText().toString());

			AlertDialog dialogDetails = new AlertDialog.Builder(EditableIssueActivity.this)
				.setTitle(mTitle)
		        .setMultiChoiceItems(mValues, mSelections,
		        	new DialogInterface.OnMultiChoiceClickListener(){
		        	   public void onClick(DialogInterface dialogInterface, int i, boolean b){
		        		   mSelections[i] = b;
		        	   }
		            })
		        .setPositiveButton("Done", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface d, int pWhich) {
	                   done(b);
	               }
		           })
		         .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int pWhich) {
							dialog.dismiss();
		               }
		           })
		          .create();
			dialogDetails.setCancelable(true);
			dialogDetails.setCanceledOnTouchOutside(false);
			dialogDetails.show();
		}
	};

	/**
	 * A new instance runs for each submit. A caught RemoteException is kept in mError for
	 * onPostExecute, and mMap holds the event parameters.
	 */
	private class OnOkTask extends AsyncTask<Void, Void, String> {
		Exception mError;
		HashMap<String, String> mMap = new HashMap<String, String>();
		
		/**
		 * Disabling both buttons blocks a second submit or leaving mid-request; onPostExecute
		 * enables them again.
		 */
		public void onPreExecute() {
			mOk.setEnabled(false);
			mCancel.setEnabled(false);
			Toast.makeText(EditableIssueActivity.this, mCreate ? "Creating issue, please wait..." : "Updating issue, please wait...", Toast.LENGTH_LONG).show();
		}
		
		@Override
		public String doInBackground(Void... params) {
			String key = null;
			if (mCreate) {
				key = createIssue();
			} else {
				key = updateIssue();
			}
			return key;
		}
		
		/**
		 * Subtask types go through Updater.createSubtask along with the parent issue id. Other
		 * types are built into a RemoteIssue, created remotely and saved to local storage. The
		 * signature is appended to the description in both cases.
		 */
		public String createIssue() {
			String key = null;
			try {
				boolean subtask;
				Object selectedItem = mType == null ? null : mType.getSelectedItem();
				subtask = selectedItem != null && selectedItem.toString().endsWith(StringUtils.SUBTASK);
				if (subtask) {
					key = Updater.createSubtask(
							extractText(mSummary),
							extractText(mAssignee),
							extractText(mDescription) + Prefs.getSignatureIfEnabled(),
							extractText(mProject),
							extractText(mType),
							extractText(mPriority),
							extractText(mEnvironment),
							extractText(mDue),
							extractVector(mComponents),
							extractVector(mFix),
							extractVector(mAffects),
							extractCustomFieldsVector(),
							extractText(mParentIssues)
							);
				} else {
					RemoteIssue issue = new RemoteIssue(
							extractText(mSummary),
							extractText(mAssignee),
							extractText(mDescription) + Prefs.getSignatureIfEnabled(),
							extractText(mProject),
							extractText(mType),
							extractText(mPriority),
							extractText(mEnvironment),
							extractText(mDue),
							extractVector(mComponents),
							extractVector(mFix),
							extractVector(mAffects),
							extractCustomFieldsVector()
							);
					Bug b = Updater.createIssue(issue, true);
					EvdefenApp.sStorage.saveIssue(b, true, new ContentValues());
					key = b.mKey;
				}
			} catch (RemoteException e) {
				mError = e;
			}
			return key;
		}

		/**
		 * Hidden views are skipped. The description gets the signature appended, and due date text
		 * is parsed and reformatted; when that yields null, the due date is left out of the
		 * update.
		 */
		public void addIfVisible(Vector<RemoteFieldValue> update, View view, String id) {
			if (view.getVisibility() != View.GONE) {
				String now = extractText(view);
				if (id.equals("description")) {
					now += Prefs.getSignatureIfEnabled();
				} else if (id.equals("duedate")) {
					now = StringUtils.toDuedateString(RemoteIssue.getCalendar(now));
					if (now == null) {
						return;
					}
				}
				
				Vector<String> next = new Vector<String>();
				next.add(now);
				update.add(new RemoteFieldValue(id, next));
			}
		}

		/**
		 * A visible button with nothing selected still adds its field, with an empty list.
		 */
		public void addVector(Vector<RemoteFieldValue> update, Button view, String id) {
			if (view.getVisibility() != View.GONE) {
				Vector<String> vector = new Vector<String>();
				for (RemoteGeneric o : extractVector(view)) {
					vector.add(o.toString());
				}
				
				update.add(new RemoteFieldValue(id, vector));
			}
		}
		
		/**
		 * Collects the visible fields and calls editIssue only if there are any; a non-empty
		 * comment is sent separately. With no comment, the returned issue's update time is
		 * compared to the original "updated" extra: equal or missing means the issue is fetched
		 * again, otherwise the returned copy is saved.
		 */
		public String updateIssue() {
			try {
				Vector<RemoteFieldValue> update = new Vector<RemoteFieldValue>();
				addIfVisible(update, mEnvironment, "environment");
				addIfVisible(update, mDescription, "description");
				addIfVisible(update, mSummary, "summary");
				addIfVisible(update, mAssignee, "assignee");
				addIfVisible(update, mPriority, "priority");
				addIfVisible(update, mType, "issuetype");
				addIfVisible(update, mDue, "duedate");
				addVector(update, mComponents, "components");
				addVector(update, mFix, "fixVersions");
				addVector(update, mAffects, "versions");
				
				//comment
				String newComment = extractText(mComment);
				
				Bug b = null;
				if (!update.isEmpty()) {
					b = Updater.editIssue(mKey, update, true);
				}
				if (!TextUtils.isEmpty(newComment)) {
					Updater.addCommentOrWorklogAndUpdate(mKey, newComment, null, true);
				} else {
					//Only save the issue when comment not added.
					if (b != null) {
						String after = StringUtils.toSqlString(b.mUpdated);
						String before = mOriginal.getString("updated");
						boolean same = (after == null) || after.equals(before);
						if (same) {
							Log.w("Evdefen-log", "Refreshing issue: "+after + " == "+before);
							Updater.refreshIssue(mKey, false, true);
						} else {
							EvdefenApp.sStorage.saveIssue(b, false, new ContentValues());
						}
					}
				}
				return b.mKey;
			} catch (RemoteException e) {
				mError = e;
			}
			return null;
		}

		@Override
		public void onPostExecute(String key) {
			mOk.setEnabled(true);
			mCancel.setEnabled(true);
			if (key == null) {
				String msg = mError.getMessage();
				Log.e("Evdefen-log", msg, mError);
				Toast.makeText(EditableIssueActivity.this, "Failed: " + msg, Toast.LENGTH_LONG).show();
				
				mMap.put("error", StringUtils.getStackTrace(mError));
				FlurryEvent.onEvent((mCreate ? "onCreateIssueFailed" : "onIssueUpdateFailed"), mMap);
			} else {
				if (mCreate) {
					clearAll();
					mMap.put("key", key);
					FlurryEvent.onEvent("onCreateIssueSuccess", mMap);
					Intent intent = new Intent(EditableIssueActivity.this, BugActivity.class);
					intent.putExtra("name", "Create Issue");
					intent.putExtra("key", key);
					intent.putExtra("unread", true);
					startActivity(intent);
				} else {
					FlurryEvent.onEvent("onIssueUpdateSuccess", mMap);
					finish();
				}
			}
		}
	};
}
