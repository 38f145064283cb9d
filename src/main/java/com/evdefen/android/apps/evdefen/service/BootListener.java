/*
 * Starts a non-manual sync through SyncService whenever this receiver gets a broadcast, with no
 * check of the intent's action.
 */
package com.evdefen.android.apps.evdefen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootListener extends BroadcastReceiver { 
    @Override 
    public void onReceive(Context context, Intent intent) {
		// just trigger the code
    	SyncService.restart(false);
    }
}
