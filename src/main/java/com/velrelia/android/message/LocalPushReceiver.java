/*
 * Handles broadcasts whose action is the app's package name followed by ".clickPush" or
 * ".deletePush". A click whose "msg" extra is "ClickToLanch" brings the app's launcher activity
 * forward. It then hands the notification actions, parsed from the "notiActions" JSON, to
 * LocalPushWrapper. A delete is only logged.
 */
package com.velrelia.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

public class LocalPushReceiver extends BroadcastReceiver {
    private static final String TAG = LocalPushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) { 	
    	String action = intent.getAction();
    	Log.i(TAG, action);
    	Bundle bundle = intent.getExtras();
    	String noticeMsg = bundle.getString("msg");
    	Log.i(TAG, "msg:" + noticeMsg);
    	
    	String name = context.getPackageName();    
    	
    	String noticeActionsJsonStr = bundle.getString("notiActions");
    	// The JSON is parsed before the action check, so a delete broadcast parses it too.
    	ArrayList<NotificationAction> notiActions = (ArrayList<NotificationAction>) JSON.parseArray(noticeActionsJsonStr, NotificationAction.class);
    	
        if (action.equals(name + ".clickPush")) {
        	if(noticeMsg.equals("ClickToLanch")){
        		Log.i(TAG, name);
        		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
        		// receiver's context rather than from an activity.
        		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(name);
        		//should keep current activity and reuse
        		launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(launchIntent);
        		//notify high layer
    			LocalPushWrapper.setNotificationAction(notiActions);
        		Log.i(TAG, "track lanch notice info");
        	}	
        }else if(action.equals(name + ".deletePush")){
        	Log.i(TAG, "track delete notice info");
        }
    }
}
