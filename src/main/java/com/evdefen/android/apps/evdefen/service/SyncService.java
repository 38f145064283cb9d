/*
 * Runs a background sync of issue data and schedules the next one with an alarm. onStart launches
 * a RefreshTask. It downloads each dashboard query in turn, then on automatic runs the stale
 * comment and worklog lists and the filters, then the projects. Each step is chained through
 * Updater callbacks back into download. proceed ends the run: it logs an analytics event, notifies
 * when the unread count changed, reschedules, and clears the static RUNNING flag that keeps runs
 * from overlapping. Progress goes out as INTENT_UPDATING broadcasts.
 */
package com.evdefen.android.apps.evdefen.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.JqlQuery;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.Updater;
import com.evdefen.android.apps.evdefen.activity.EvdefenActivity;
import com.evdefen.android.apps.evdefen.activity.LoginActivity;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.jira.lite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SyncService extends Service {
	
    public static String INTENT_UPDATING = "com.evdefen.android.apps.evdefen.UPDATING";
    /**
     * Static, so it outlives the service after stopSelf. It is set just before the task starts and
     * cleared only at the end of proceed.
     */
    public static boolean RUNNING = false;
    
	/**
	 * Cap, in minutes, on the delay before the next sync after a failed run.
	 */
	public static final int FAILURE_MINUTES = 30;
	
    private static RefreshTask sRefreshTask;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
    /**
     * manual travels as an extra. The alarm intents built in reschedule carry none, so
     * getBooleanExtra defaults them to automatic syncs.
     */
    public static void restart(boolean manual) {
    	Intent intent = new Intent(EvdefenApp.sInstance, SyncService.class);
    	intent.putExtra("manual", manual);
        EvdefenApp.sInstance.startService(intent);
    }

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
        // A start that arrives during a run is dropped without touching the alarm. The running
        // task's proceed decides when the next sync happens.
        if (isRunning()) {
        	Log.w("Evdefen-log", "Ignoring request - previous task not finished");
    	} else {
        	boolean settingsVerified = EvdefenApp.sSharedPrefs.getBoolean(Prefs.VERIFIED_SETTINGS, false);
        	if (!settingsVerified) {
        		// Without verified settings no sync runs. Only the next alarm is set, at the full
        		// update interval.
        		reschedule(true);
        	} else {
        		RUNNING = true;
				boolean manual = intent.getBooleanExtra("manual", false);
        		sRefreshTask = new RefreshTask(manual);
        		sRefreshTask.execute();
				// The service stops at once while the AsyncTask keeps running. RUNNING, not the
				// service's lifetime, marks a sync as busy.
				stopSelf();
        	}
    	}
	}

	public static boolean isRunning() {
		return RUNNING;
	}

	private class RefreshTask extends AsyncTask<Void, String, Void> {
		final boolean mManual;

		public RefreshTask(boolean manual) {
			mManual = manual;
		}
		
		/**
		 * update[0] is the percentage as text, with -1 meaning failure, and update[1] is the
		 * label. Both are rebroadcast through publish.
		 */
		protected void onProgressUpdate(String... update) {
			publish(Integer.parseInt(update[0]), update[1]);
		}

		/**
		 * Unread count taken before downloading. proceed compares it with the count afterwards to
		 * decide whether to notify.
		 */
		private int mBeforeUnread;
		/**
		 * Loaded once per run and then shrunk by one bug per step, so each stale issue gets a
		 * single request.
		 */
		ArrayList<String> mStaleBugs;
		Calendar mStart;
		
		/**
		 * Performs one step per call and continues through the handler callbacks. While iterator
		 * is below the dashboard length it indexes a query; past the end, each call picks the next
		 * pending step. errors counts failures across the whole run and is never reset.
		 */
		public void download(final int iterator, final int errors, final JqlQuery[] dashboard) {
			final Calendar now = Calendar.getInstance();
			final Updater.UpdaterHandlers handler = new Updater.UpdaterHandlers() {
				@Override
				public void onFailure(RemoteException exception) {
					// The first failure retries the same query, and later failures skip ahead.
					// Example: query 2 failing with errors 0 retries query 2 with errors 1;
					// failing again moves on to query 3 with errors 2. A sixth failure ends the
					// run.
					if (errors < 5) {
						download(errors == 0 ? iterator : iterator + 1, errors + 1, dashboard);
					} else {
						proceed(exception);
					}
				}
				
				@Override
				public void onSuccess() {
					download(iterator + 1, errors, dashboard);
				}
			};
			if (iterator < dashboard.length) {
				JqlQuery q = dashboard[iterator];
				// Query progress stays below 60: with 3 queries it reports 0, 20 and 40.
				publishProgress(Integer.toString(iterator * 60 / dashboard.length), q.mText);
				(new Updater.UpdateTask(handler, now, Updater.UpdaterType.ISSUE_LIST, q.getQuery(), null)).execute();
			} else {
				// Manual syncs skip stale issues and filters and go straight to projects.
				if (! mManual) {
					// first things first, get issues that haven't been completely updated
					if (mStaleBugs == null)
						mStaleBugs = EvdefenApp.sStorage.retrieveStaleBugs();
					if (! mStaleBugs.isEmpty()) {
						publishProgress("70", "Comments");
						String item = mStaleBugs.remove(0);
						(new Updater.UpdateTask(handler, now, Updater.UpdaterType.COMMENT_WORKLOG_LIST, item, null)).execute();
						// Returns so that the handler callback, not this call, moves on to the
						// next stale bug or the filters.
						return;
					}
					// update filters
					String filter = "filters";
					Calendar lastFUpdated = StringUtils.fromSqlString(EvdefenApp.sSharedPrefs.getString(Prefs.LAST_UPDATED_PREFIX + Updater.UpdaterType.CONTAINER_LIST.toString() + filter, null));
					// Compares now with the stored last-updated time for filters. When no update
					// is due, the run falls through to projects.
					if (Updater.isUpdateRequired(now, lastFUpdated, Updater.UpdaterType.CONTAINER_LIST, filter, false)) {
						publishProgress("80", "Filters");
						(new Updater.UpdateTask(handler, now, Updater.UpdaterType.CONTAINER_LIST, filter, null)).execute();
						return;
					}
				}
				// get projects
				String project = "projects";
				Calendar lastPUpdated = StringUtils.fromSqlString(EvdefenApp.sSharedPrefs.getString(Prefs.LAST_UPDATED_PREFIX + Updater.UpdaterType.CONTAINER_LIST.toString() + project, null));
				if (Updater.isUpdateRequired(now, lastPUpdated, Updater.UpdaterType.CONTAINER_LIST, project, false)) {
					publishProgress("90", "Projects");
					(new Updater.UpdateTask(handler, now, Updater.UpdaterType.CONTAINER_LIST, project, null)).execute();
				} else {
					// With nothing left to download, the run completes as a success.
					proceed(null);
				}
			}
		}
		
		/**
		 * Closes a run. A null exception records the last-updated time and reports 100. Any other
		 * exception is written to an error file, logged and reported as progress -1 with its
		 * message.
		 */
		public void proceed(Exception exception) {
			Calendar end = Calendar.getInstance();
			HashMap<String,String> param = new HashMap<String, String>();
			param.put("server", Prefs.getServer());
			// mStart stays null when doInBackground failed before setting it, and then no duration
			// is reported.
			if (end != null && mStart != null)
				param.put("time", Long.toString(end.getTimeInMillis() - mStart.getTimeInMillis()));
			String type;
			
			if (exception == null) {
				type = "onUpdateComplete";
				Prefs.setLastUpdated(end);
				publishProgress("100", "Completed");
			} else {
				String error = exception.getMessage();
				// An empty message is replaced by the stack trace, so the log line and the
				// progress text are not blank.
				if (TextUtils.isEmpty(error)) {
					error = StringUtils.getStackTrace(exception);
					StringUtils.saveErrorFile(error);
					param.put("error", error);
				} else {
					String dumpError = error + "\n" + StringUtils.getStackTrace(exception);
					StringUtils.saveErrorFile(dumpError);
					param.put("error", dumpError);
				}
				Log.e("Evdefen-log", error, exception);
				type = "onUpdateFailed";
				publishProgress("-1", error);
			}
			FlurryEvent.onEvent(type, param);
			int unread = EvdefenApp.sStorage.getUnreadCount().first;
			// A change in either direction triggers a notification, if notifications are enabled.
			if (mBeforeUnread != unread) {
				if (EvdefenApp.sSharedPrefs.getBoolean(Prefs.ENABLE_NOTIFICATIONS, Prefs.ENABLE_NOTIFICATIONS_DEF)) {
					SyncService.notify(unread, getText(R.string.app_name));
				}
			}
	        if (EvdefenApp.sSharedPrefs.getBoolean(Prefs.ENABLE_UPDATES, Prefs.ENABLE_UPDATES_DEF)) {
	        	// A failed run retries sooner (see reschedule). With updates disabled no alarm is
	        	// set, and syncing waits for the next explicit start.
	        	reschedule(exception == null);
			}
			FlurryEvent.onEndSession(SyncService.this);
			// Cleared last, so that a new start cannot overlap the wrap-up above.
			RUNNING = false;
		}

		@Override
		public Void doInBackground(Void... none) {
			// Sets up the client and the analytics session, records settings and staleness, then
			// starts the download chain. Any exception thrown along the way ends the run through
			// proceed.
			try {
				Updater.refreshClient("SyncService");
				FlurryEvent.onStartSession(SyncService.this);
				String server = EvdefenApp.sSharedPrefs.getString("server", "");
				String currentUser = FlurryEvent.setUserId();
				HashMap<String,String> param = new HashMap<String, String>();
				param.put("server", server);
				param.put("manual", Boolean.toString(mManual));
				param.put("max-download-limit", EvdefenApp.sSharedPrefs.getString(Prefs.MAX_DOWNLOAD_LIMIT, Prefs.MAX_DOWNLOAD_LIMIT_DEF));
				param.put("enable-updates", Boolean.toString(EvdefenApp.sSharedPrefs.getBoolean(Prefs.ENABLE_UPDATES, Prefs.ENABLE_UPDATES_DEF)));
				param.put("enable-notifications", Boolean.toString(EvdefenApp.sSharedPrefs.getBoolean(Prefs.ENABLE_NOTIFICATIONS, Prefs.ENABLE_NOTIFICATIONS_DEF)));
				param.put("update-frequency", EvdefenApp.sSharedPrefs.getString(Prefs.UPDATE_FREQUENCY, Prefs.UPDATE_FREQUENCY_DEF));
				Calendar last = Prefs.getLastUpdated();
				mStart = Calendar.getInstance();
				// Milliseconds since the last successful sync, or -1 when none is stored.
				param.put("stale", last == null ? "-1" : Long.toString(mStart.getTimeInMillis() - last.getTimeInMillis()));
				mBeforeUnread = EvdefenApp.sStorage.getUnreadCount().first;
				// With no stored user, the literal text currentUser() is passed to the dashboard
				// query lookup and to the license check.
				if (TextUtils.isEmpty(currentUser))
					currentUser = "currentUser()";
				JqlQuery[] dashboard = EvdefenApp.sStorage.retrieveDashboardQueries(currentUser);
				param.put("total", Integer.toString(dashboard.length));
				FlurryEvent.onEvent("onUpdateStart", param);
				// verify the license on roughly half of the syncs
				if (Math.random() < 0.5) {
					try {
						if (! LoginActivity.verifyLicense(server, currentUser)) {
							proceed(new RemoteException("License Verification Failed - please contact support@helpdesk.example for help."));
							return null;
						}
					} catch (RemoteException re) {
						Log.e("Evdefen-log", re.getMessage());
					}
				}
				download(0, 0, dashboard);
			} catch (Exception ex) {
				proceed(ex);
			}
			return null;
		}
    }

    /**
     * Sent as a broadcast on INTENT_UPDATING, carrying progress and text extras.
     */
    public static void publish(int progress, String text) {
		Intent broadcast = new Intent(INTENT_UPDATING);
		broadcast.putExtra("progress", progress);
		broadcast.putExtra("text", text);
		EvdefenApp.sInstance.sendBroadcast(broadcast);
	}

	/**
	 * Sets a single wake-up alarm that restarts the service. Success waits the configured
	 * interval; otherwise the wait is half of it, capped at FAILURE_MINUTES. With 120 that gives
	 * 120 or 30 minutes, and with 20 it gives 20 or 10. The PendingIntent is always the same, so
	 * each call replaces the earlier alarm. A frequency preference that is not an integer makes
	 * parseInt throw.
	 */
	public static void reschedule(boolean updated) {
        Calendar next = Calendar.getInstance();
        int nextMinutes = Integer.parseInt(EvdefenApp.sSharedPrefs.getString(Prefs.UPDATE_FREQUENCY, Prefs.UPDATE_FREQUENCY_DEF));
        next.add(Calendar.MINUTE, updated ? nextMinutes : Math.min(FAILURE_MINUTES, nextMinutes / 2));
        Log.i("Evdefen-log", "Next sync: " + StringUtils.toUserString(next));
        EvdefenApp.sAlarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                PendingIntent.getService(EvdefenApp.sContext, 0, new Intent(EvdefenApp.sInstance, SyncService.class), 0));
    }
	
	/**
	 * Uses the fixed id R.layout.container, so each new count replaces the earlier notification.
	 * Tapping it opens EvdefenActivity and dismisses it.
	 */
	public static void notify(int unread, CharSequence serviceName) {
        String tickerText = unread + " unread issues";
        Notification posting = new Notification(R.drawable.evdefen, tickerText, System.currentTimeMillis());
        Intent intent = new Intent(EvdefenApp.sContext, EvdefenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        posting.flags |= Notification.FLAG_AUTO_CANCEL;
        posting.setLatestEventInfo(EvdefenApp.sContext, serviceName, tickerText, PendingIntent.getActivity(EvdefenApp.sContext, 0, intent, 0));
        String ringtone = EvdefenApp.sSharedPrefs.getString(Prefs.RINGTONE, null);
        // A chosen ringtone URI takes precedence; otherwise the default sound is used.
        if (ringtone != null) {
            posting.sound = Uri.parse(ringtone);
        } else {
        	posting.defaults |= Notification.DEFAULT_SOUND;
        }
        if (EvdefenApp.sSharedPrefs.getBoolean(Prefs.ENABLE_VIBRATE, Prefs.ENABLE_VIBRATE_DEF)) {
            posting.defaults |= Notification.DEFAULT_VIBRATE;
        }
        EvdefenApp.sNotificationManager.notify(R.layout.container, posting);
	}
}
