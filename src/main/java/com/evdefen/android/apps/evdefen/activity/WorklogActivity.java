/*
 * Lets the user log time against the issue whose key arrives as the "key" intent extra. The start
 * is chosen with date and time pickers, and the time spent is derived from the gap between that
 * start and the moment of the last refresh. Start tracking stores the start time in shared
 * preferences under WORKLOG_PREFIX plus the key, posts an ongoing notification that reopens this
 * screen for the same key, and closes the screen. Stop, or a successful post through postSuccess,
 * removes both the stored time and the notification. refresh reads mRestored, so saved form values
 * apply only if it runs after onRestoreInstanceState.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.model.Worklog;
import com.evdefen.android.apps.jira.lite.R;

import java.util.Calendar;

public class WorklogActivity extends GenericActivity implements GenericActivity.PostCommentHandler
{
	TimePicker mTime;
	DatePicker mDate;
	EditText mComment, mSpent, mEstimate;
	Button mStart;
	Spinner mWhich;
	String mBugKey;
	Calendar mNow, mStarted;
	Bundle mRestored;

	/**
	 * The button's label doubles as its mode: the click handler compares the label with
	 * START_TRACKING, so the text set in refresh must match these constants exactly.
	 */
	public static final String START_TRACKING = "Start Tracking Now";
	public static final String STOP_TRACKING = "Stop Tracking";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.worklog);

		// get Bug key
		mBugKey = getIntent().getStringExtra("key");

		// Set application title
		setTitle(getString(R.string.app_name) + " > " + mBugKey + " - Worklog");

		// grab controls
		mComment = (EditText) findViewById(R.id.comment);
		mSpent = (EditText) findViewById(R.id.spent);
		mDate = (DatePicker) findViewById(R.id.date);
		mTime = (TimePicker) findViewById(R.id.time);
		mEstimate = (EditText) findViewById(R.id.estimate);
		mStart = (Button) findViewById(R.id.track);
		mWhich = (Spinner) findViewById(R.id.which);

		// setup estimate adjustments
		String[] which = { "Auto Adjust Estimate", "Leave Existing Estimate", "Set New Estimate", "Zero New Estimate" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, which);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mWhich.setAdapter(adapter);
		mWhich.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 2 is "Set New Estimate", the only choice that needs a value. The
				// position itself goes into WorklogMeta, so the order of the array matters.
				mEstimate.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// wire up start tracking button
		mStart.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mStart.getText().equals(START_TRACKING))
				{
					Calendar temp = getCurrentTime();
					// commit writes synchronously, so the start time is stored before finish
					// closes the screen.
					EvdefenApp.sSharedPrefs.edit().putString(Prefs.WORKLOG_PREFIX + mBugKey, StringUtils.toSqlString(temp))
							.commit();
					ongoingNotification(temp);
					Toast.makeText(WorklogActivity.this, "Ongoing notification created: select it when you are done.",
							Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					// Stopping clears the notification and the stored time. refresh then falls
					// back to the restored or current time and relabels the button.
					EvdefenApp.sNotificationManager.cancel(getNotificationId());
					EvdefenApp.sSharedPrefs.edit().remove(Prefs.WORKLOG_PREFIX + mBugKey).commit();
					mStart.setText(START_TRACKING);
					refresh();
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the time currently shown in the pickers as the start date, not mStarted, so any
		// edit the user made survives a restart.
		outState.putString("startDate", StringUtils.getString(StringUtils.toSqlString(getCurrentTime())));
		outState.putString("spent", StringUtils.getString(mSpent.getText().toString()));
		outState.putString("comment", StringUtils.getString(mComment.getText().toString()));
		outState.putString("estimate", StringUtils.getString(mEstimate.getText().toString()));
		outState.putInt("which", mWhich.getSelectedItemPosition());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Only kept here; refresh applies the values.
		mRestored = savedInstanceState;
	}

	public Calendar getCurrentTime()
	{
		// set() with five fields leaves the seconds and milliseconds of the current moment, so the
		// result is not aligned to a whole minute.
		Calendar temp = Calendar.getInstance();
		temp.set(mDate.getYear(), mDate.getMonth(), mDate.getDayOfMonth(), mTime.getCurrentHour(),
				mTime.getCurrentMinute());
		return temp;
	}

	public void ongoingNotification(Calendar start)
	{
		int icon = R.drawable.evdefen;
		String ticker = "Working since " + StringUtils.toUserString(start);
		// With the ongoing flag the notification cannot be swiped away. With alert-once, posting
		// it again with the same id from refresh does not replay sound or vibration.
		Notification notification = new Notification(icon, ticker, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		// create content intent
		Intent intent = new Intent(EvdefenApp.sContext, WorklogActivity.class);
		intent.putExtra("key", mBugKey);
		// The notification id is used as the request code, so each issue key gets its own
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, getNotificationId(), intent, 0);
		notification.setLatestEventInfo(EvdefenApp.sContext, mBugKey, ticker, contentIntent);

		// Configure dispatcher - sound/vibration if requested
		String ringtone = EvdefenApp.sSharedPrefs.getString(Prefs.RINGTONE, null);
		// A stored ringtone URI is used when present; otherwise the system default sound plays.
		if (ringtone != null)
		{
			notification.sound = Uri.parse(ringtone);
		}
		else
		{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (EvdefenApp.sSharedPrefs.getBoolean(Prefs.ENABLE_VIBRATE, Prefs.ENABLE_VIBRATE_DEF))
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Send notification to dispatcher
		EvdefenApp.sNotificationManager.notify(getNotificationId(),
				notification);
	}

	public int getNotificationId()
	{
		int notificationId = 0;
		// Sums the character codes of the key, so the same key always yields the same id for
		// notify, cancel and the PendingIntent. For example "AB-1" gives 65+66+45+49 = 225.
		for (int i = 0, size = mBugKey.length(); i < size; i++)
			notificationId += mBugKey.charAt(i);
		return notificationId;
	}

	public void setTimeSpent()
	{
		Calendar temp = getCurrentTime();
		// The start carries seconds from a later moment than mNow, so the raw gap can fall
		// slightly short of a whole minute. Adding one minute makes a 75-minute gap come out as 1h
		// 15m rather than 1h 14m.
		long difference = mNow.getTimeInMillis() - temp.getTimeInMillis() + StringUtils.MINUTE_MS;
		long days = difference / StringUtils.DAY_MS;
		difference -= days * StringUtils.DAY_MS;
		long hours = difference / StringUtils.HOUR_MS;
		difference -= hours * StringUtils.HOUR_MS;
		long mins = difference / StringUtils.MINUTE_MS;
		StringBuffer spent = new StringBuffer();
		// Zero parts are skipped. If the start lies after mNow, every part is zero or negative, so
		// the field shows "0m".
		if (days > 0)
			spent.append(days + "d ");
		if (hours > 0)
			spent.append(hours + "h ");
		if (mins > 0)
			spent.append(mins + "m ");
		if (spent.length() != 0)
			mSpent.setText(spent);
		else
			mSpent.setText("0m");
	}

	@Override
	public void refresh()
	{
		// Time spent is measured to this moment, fixed at refresh, not to when the worklog is
		// posted.
		mNow = Calendar.getInstance();

		// check if ongoing, and setup start time accordingly
		String ts = EvdefenApp.sSharedPrefs.getString(Prefs.WORKLOG_PREFIX + mBugKey, null);
		// A running tracker's stored start takes precedence over both the restored and the current
		// time.
		if (ts != null)
		{
			mStarted = StringUtils.fromSqlString(ts);
			// Posts the notification again on every refresh while tracking; the alert-once flag
			// keeps this quiet.
			ongoingNotification(mStarted);
			mStart.setText(STOP_TRACKING);
		}
		else
		{
			mStarted = mRestored == null ? mNow : StringUtils.fromSqlString(mRestored.getString("startDate"));
			mStart.setText(START_TRACKING);
		}

		// recompute time spent whenever the start time changes
		mTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				setTimeSpent();
			}
		});

		// wire up ok button
		final Button ok = (Button) findViewById(R.id.ok);
		final Button cancel = (Button) findViewById(R.id.cancel);
		View.OnClickListener onOk = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String spent = mSpent.getText().toString();
				if (TextUtils.isEmpty(spent))
					Toast.makeText(WorklogActivity.this, "Time spent can't be empty!", Toast.LENGTH_SHORT).show();
				else
					new BugActivity.PostCommentTask(WorklogActivity.this, mBugKey, ok, cancel,
							mComment.getText().toString(), new Worklog.WorklogMeta(getCurrentTime(), spent,
									mEstimate.getText().toString(), mWhich.getSelectedItemPosition())).execute();
			}
		};
		ok.setOnClickListener(onOk);

		// wire up cancel button
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}
		});

		// initialize start date
		int year = mStarted.get(Calendar.YEAR);
		int month = mStarted.get(Calendar.MONTH);
		int day = mStarted.get(Calendar.DAY_OF_MONTH);
		// init sets the date and attaches the listener in one call, so date edits also recompute
		// the time spent.
		mDate.init(year, month, day, new DatePicker.OnDateChangedListener()
		{
			public void onDateChanged(DatePicker view, int pickedYear, int monthOfYear, int dayOfMonth)
			{
				setTimeSpent();
			}
		});
		mTime.setCurrentHour(mStarted.get(Calendar.HOUR_OF_DAY));
		mTime.setCurrentMinute(mStarted.get(Calendar.MINUTE));

		// Check for restored values
		if (mRestored != null)
		{
			mSpent.setText(mRestored.getString("spent"));
			mComment.setText(mRestored.getString("comment"));
			mEstimate.setText(mRestored.getString("estimate"));
			mWhich.setSelection(mRestored.getInt("which"));
		}
	}

	/**
	 * Performs the same cleanup as the stop button, then closes the screen.
	 */
	public void postSuccess()
	{
		EvdefenApp.sNotificationManager.cancel(getNotificationId());
		EvdefenApp.sSharedPrefs.edit().remove(Prefs.WORKLOG_PREFIX + mBugKey).commit();

		finish();
	}
}
