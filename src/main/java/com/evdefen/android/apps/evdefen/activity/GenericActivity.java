/*
 * Base for the app's screens: it adds a title-bar progress indicator, analytics session calls and
 * a receiver for sync-service progress broadcasts. Each resume registers the receiver and calls
 * the subclass's refresh, and each pause unregisters it, so broadcasts are handled only while the
 * screen is in the foreground. Progress flows from the receiver into updateProgress, which shows a
 * horizontal dialog and the title spinner while a sync runs and removes them at 100 or on failure.
 * Subclasses supply refresh to reload their content.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.service.SyncService;
import com.evdefen.android.apps.jira.lite.R;

public abstract class GenericActivity extends Activity 
{
	/**
	 * Menu item ids shared by subclasses; the values 0 to 13 are all distinct, so they can be told
	 * apart in one switch.
	 */
	public static final int MENU_MARK_ALL_AS_READ = 0;
	public static final int MENU_STAR = 1;
	public static final int MENU_MARK_AS_UNREAD = 2;
	public static final int MENU_EDIT = 3;
	public static final int MENU_REFRESH = 4;
	public static final int MENU_SEARCH = 5;
	public static final int MENU_PREFERENCES = 6;
	public static final int MENU_PROGRESS = 7;
	public static final int MENU_INFO = 8;
	public static final int MENU_MANAGE = 9;
	public static final int MENU_DOWNLOAD = 10;
	public static final int MENU_HELP = 11;
	public static final int MENU_EMAIL = 12;
	public static final int MENU_ADD_WORKLOG = 13;	
	
	/**
	 * Created by updateProgress when a sync reports 0, and set to null when the user presses Hide.
	 */
	ProgressDialog mProgressDialog;
    SyncServiceReceiver mReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must be requested before a content view is set, so subclasses call super.onCreate before
		// setContentView, as DashboardConfigActivity does.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
    public void onStart()
	{
        super.onStart();
		
        FlurryEvent.onStartSession(this);
	}
	
    @Override
    public void onStop()
    {
        super.onStop();
        
        FlurryEvent.onEndSession(this);
    }
    
	@Override
	public void onResume() 
	{
                
        super.onResume();
        
        FlurryEvent.onPageView();
                     
        // A sync that ended while the screen was paused sent its final broadcast to no receiver
        // here, so a dialog left open is hidden on return.
        if (mProgressDialog != null && !SyncService.isRunning())
        {
        	mProgressDialog.hide();
        }

        // A new receiver on each resume; the previous one was unregistered in onPause.
        mReceiver = new SyncServiceReceiver();
        this.registerReceiver(mReceiver, new IntentFilter(SyncService.INTENT_UPDATING));

    	refresh();
	}
	
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	unregisterReceiver(mReceiver);
    }	

    @Override
    public void onDestroy()
    {
    	super.onDestroy();

    	// A dialog still showing would leak its window.
    	if (mProgressDialog != null)
    	{
    		mProgressDialog.dismiss();
    	}
    }
    
    public void verifySettings()
    {
    	// Defaults to false, so settings that were never verified lead to the login screen.
    	boolean verified = EvdefenApp.sSharedPrefs.getBoolean(Prefs.VERIFIED_SETTINGS, false);

    	if (!verified)
    	{
    		//  Take the user to the login activity.
    		Intent i = new Intent(this, LoginActivity.class);
    		startActivity(i);
    	}
    	else
    	{
    		FlurryEvent.setUserId();
    	}	
    }
    
    public interface PostCommentHandler
    {
    	void postSuccess();
    }
    
    public void updateProgress(String text, int progress)
    {
    	// A dialog is created only at the start of a sync (progress 0). After Hide sets it to
    	// null, later broadcasts from the same sync drive only the title spinner.
    	if (mProgressDialog == null && progress == 0)
    	{
   		 	mProgressDialog = new ProgressDialog(this);
   		 	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
   		 	mProgressDialog.setCancelable(false);
   		 	mProgressDialog.setTitle("Full Update");
   		 	mProgressDialog.setIcon(R.drawable.evdefen_medium);

    		mProgressDialog.setButton("Hide", new DialogInterface.OnClickListener()
    		{

				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					mProgressDialog.hide();
					mProgressDialog = null;
					Toast.makeText(GenericActivity.this, "Lists will take a long time to load while sync is in progress.", Toast.LENGTH_LONG).show();
				}
    			
    		});
    	}
    	
    	if (mProgressDialog != null)
    	{
    		mProgressDialog.setMessage(text);
    		mProgressDialog.setProgress(progress);
    	}
    	    	
    	// Values 0 to 99 mean in progress; 100 (done), -1 (failed) and any other value close the
    	// dialog and stop the title spinner.
    	if (progress >= 0 && progress < 100)    	
    	{		
    		if (mProgressDialog != null)
    		{
    			mProgressDialog.show();
    		}
    		
    		setProgressBarIndeterminateVisibility(true);
    	}
    	else
    	{
    		if (mProgressDialog != null)
    		{
    			mProgressDialog.hide();
    			mProgressDialog.dismiss();  
    		}
  
    		setProgressBarIndeterminateVisibility(false);	
    	}
    }       
  
    public abstract void refresh();
    
    public class SyncServiceReceiver extends BroadcastReceiver
	{
	    @Override  
	    public void onReceive(Context context, Intent intent)
	    {
	        // The broadcast carries a message in "text" and a percentage in "progress", with -1
	        // meaning failure.
	        String text = intent.getExtras().getString("text");
	        int progress = intent.getExtras().getInt("progress");
	                
	        updateProgress(text, progress);
	        
	        // After the UI update, a failure shows the error text and completion reloads the
	        // screen's data.
	        switch (progress)
	        {
	        	case -1:
	        		Toast.makeText(context, "Update failed - please check your connection. \n\nError: " + text, Toast.LENGTH_LONG).show();     		
	        		break;
	        	case 100:
	        		refresh();
	        		break;
	        }
	    }
	}	
    
}
