/*
 * Sets up, once per process and before any screen runs, the static fields the rest of the app
 * reads: preferences, the flavor taken from the package name, the version name, two system
 * services, the private directories and the storage. Those fields are filled only in onCreate, so
 * the two static helpers here depend on it having run. manageDashboardEntry opens
 * DashboardConfigActivity directly for a new entry, and asks Edit or Remove for an entry that is
 * already stored.
 */
package com.evdefen.android.apps.evdefen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evdefen.android.apps.evdefen.activity.DashboardConfigActivity;
import com.evdefen.android.apps.evdefen.activity.GenericActivity;
import com.evdefen.android.apps.evdefen.service.SyncService;
import com.evdefen.android.apps.evdefen.storage.AbstractStorage;
import com.evdefen.android.apps.evdefen.storage.SqliteStorage;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The application: holds the shared preferences, storage, directories and flavor that the rest
 * of the app reads statically.
 */
public class EvdefenApp extends Application {
	public enum Flavor {
		LITE, FULL, ENTERPRISE
	}

	/**
	 * Set in onCreate, and null before it has run.
	 */
	public static EvdefenApp sInstance;
	public static Context sContext;
	public static SharedPreferences sSharedPrefs;
	public static AbstractStorage sStorage;
	public static Flavor sFlavor;
	public static String sVersion;
	/** Lite builds are past their preview period. */
	public static boolean sIsPreviewOver;
	public static NotificationManager sNotificationManager;
	public static AlarmManager sAlarmManager;
	/** Local lists that are never downloaded. */
	public static final HashSet<String> sSpecialIds = new HashSet<String>(Arrays.asList("unread", "all", "star"));
	public static String sRootDirPrefix;
	public static String sDownloadDirPath;
	public static String sAttachmentDirPrefix;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		sContext = getApplicationContext();
		sSharedPrefs = getSharedPreferences(Prefs.FILE_NAME, Context.MODE_PRIVATE);
		String pkg = getPackageName();
		// The package name's suffix picks the flavor: ".lite" gives LITE, ".enterprise" gives
		// ENTERPRISE, and any other name gives FULL.
		sFlavor = pkg.endsWith(".lite") ? Flavor.LITE : pkg.endsWith(".enterprise") ? Flavor.ENTERPRISE : Flavor.FULL;
		// Recomputed at each start rather than stored: true exactly when the flavor is LITE.
		sIsPreviewOver = sFlavor == Flavor.LITE;
		try {
			sVersion = getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// When the package isn't found, sVersion stays null and start-up carries on.
			Log.e("Evdefen-log", e.getMessage(), e);
		}
		sNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		sAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		// The directories are made before the storage opens in the same root. Each path field ends
		// with "/" so that callers can append a file name, e.g. the root plus "downloads/".
		File root = getFilesDir();
		sRootDirPrefix = makeDir(root);
		sDownloadDirPath = makeDir(new File(root, "downloads"));
		sAttachmentDirPrefix = makeDir(new File(root, "attachments"));
		sStorage = SqliteStorage.getInstance(root);
		// Called last, after every static above is set.
		Prefs.setVersionSettings();
	}

	private static String makeDir(File dir) {
		// An existing directory is kept as it is; mkdirs also creates any missing parents.
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * Records the user and starts the first sync when none has run yet.
	 */
	public static void afterVerifiedSettings() {
		// The username is stored on every call, before the sync check.
		sStorage.onMyUsername(Prefs.getUsername());
		// A first sync starts only when no last-update time is stored and no sync is running, so
		// verifying again later doesn't start another one.
		if (Prefs.getLastUpdated() == null && !SyncService.isRunning()) {
			SyncService.restart(false);
		}
	}

	/**
	 * Opens the dashboard entry editor; an entry already on the dashboard is offered for Edit or
	 * Remove first.
	 */
	public static void manageDashboardEntry(final Activity activity, final String id, final String name,
			final String icon, Boolean isFavorite) {
		final Intent intent = new Intent(activity, DashboardConfigActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("icon", icon);
		// Not on the dashboard yet: the editor opens straight away with the id, name and icon
		// extras, and no dialog shows.
		if (!sStorage.isDashboardEntry(id)) {
			activity.startActivity(intent);
			return;
		}
		new AlertDialog.Builder(activity).setTitle(name).setItems(new CharSequence[] { "Edit", "Remove" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is Edit and reuses the intent built above; any other index
						// removes the entry.
						if (which == 0) {
							activity.startActivity(intent);
						} else {
							sStorage.deleteDashboardEntry(id);
							// Only a GenericActivity has its list refreshed here; other activities
							// are left as they are.
							if (activity instanceof GenericActivity) {
								((GenericActivity) activity).refresh();
							}
						}
					}
				}).show();
	}
}
