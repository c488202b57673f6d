/*
 * Builds Intents for LocalPushService and starts the service so that it adds, cancels or stops
 * local notifications; these methods only pass data, and the service does the scheduling. The
 * public overloads fill the unused fields with zeros or false and pick a NotificationType. They
 * then pass everything to the eleven-argument startLocalPushForceEx, which assigns a request code
 * from a counter kept for the whole process and returns it. cancelPush later sends that code to
 * cancel one notification. Notification actions travel as a fastjson string under "actionsBundle".
 */
package com.velrelia.android.message;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

public class LocalPushManager {
    private final static String TAG = "LocalPushManager";
    /**
     * This is the last request code handed out. It starts at 0 and lives only as long as the
     * process, so codes restart at 1 after the process restarts.
     */
    private static int mPushcount = 0;

    /**
     * This sends no "action" or "request_code" extra and marks the request with source
     * "source_custom" instead, so the caller gets no request code to cancel it by.
     */
    static public void startCustomLocalPush(Context context, final String title, final String content, int delayTimeInMilsec, ArrayList<NotificationAction> actions) {
        Intent servicerIntent = new Intent(context, LocalPushService.class);
        servicerIntent.putExtra("source", "source_custom");
        servicerIntent.putExtra("title", title);
        servicerIntent.putExtra("content", content);
        servicerIntent.putExtra("delay", delayTimeInMilsec);
        String strActions = JSON.toJSONString(actions);
        servicerIntent.putExtra("actionsBundle", strActions);
        // startService can throw, for example when the platform refuses to start a service from
        // the background. The exception is printed and the request dropped, and the caller is not
        // told.
        try {
            context.startService(servicerIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public int startLocalPushForceEx(Context context, final String title, final String content, int delayTimeInMilsec, ArrayList<NotificationAction> actions) {
        LocalPushService.NotificationType type = LocalPushService.NotificationType.kNotificationTypeDelay;
        // This is a delay-only push: the hour, repeat and day fields are zero or false, and the
        // millisecond delay alone sets the timing.
        return startLocalPushForceEx(context, title, content, 0, 0, false, false, delayTimeInMilsec, 0, type.ordinal(), actions);
    }

    /**
     * force_next_day(true) => will restart push next day;
     * force_next_day(false) => will restart push today;
     */
    static public int startLocalPushForceEx(Context context, final String title, final String content, int start_hour, int end_hour, boolean repeat, boolean force_next_day) {
        LocalPushService.NotificationType type = LocalPushService.NotificationType.kNotificationTypeBetweenHours;
        return startLocalPushForceEx(context, title, content, start_hour, end_hour, repeat, force_next_day, 0, 0, type.ordinal(), null);
    }

    /**
     * This is a push between hours with an extra millisecond delay; force_next_day is fixed at
     * false.
     */
    static public int startLocalPushForceEx(Context context, final String title, final String content, int start_hour, int end_hour, boolean repeat, int delayTimeInMilsec) {
        LocalPushService.NotificationType type = LocalPushService.NotificationType.kNotificationTypeBetweenHoursWithDelay;
        return startLocalPushForceEx(context, title, content, start_hour, end_hour, repeat, false, delayTimeInMilsec, 0, type.ordinal(), null);
    }

    /**
     * Here the delay is counted in whole days rather than milliseconds.
     */
    static public int startLocalPushForceExDelayDays(Context context, final String title, final String content, int start_hour, int end_hour,
                                                     boolean repeat, int delayTimeByDays) {
        LocalPushService.NotificationType type = LocalPushService.NotificationType.kNotificationTypeBetweenHoursDelayDays;
        return startLocalPushForceEx(context, title, content, start_hour, end_hour, repeat, false, 0, delayTimeByDays, type.ordinal(), null);
    }

    static public int startLocalPushForceEx(Context context, final String title, final String content, int start_hour, int end_hour, boolean repeat,
                                            boolean force_next_day, int delayTimeInMilsec, int delayTimeByDays, int type, ArrayList<NotificationAction> actions) {
        Intent servicerIntent = new Intent(context, LocalPushService.class);
        servicerIntent.putExtra("title", title);
        servicerIntent.putExtra("content", content);
        servicerIntent.putExtra("start_hour", start_hour);
        servicerIntent.putExtra("end_hour", end_hour);
        servicerIntent.putExtra("repeat", repeat);
        servicerIntent.putExtra("force_next_day", force_next_day);
        // The type is the ordinal of a NotificationType, so reordering that enum's constants
        // changes the number sent for every caller.
        servicerIntent.putExtra("notification_type", type);
        servicerIntent.putExtra("delay", delayTimeInMilsec);
        servicerIntent.putExtra("delay_days", delayTimeByDays);
        // The service compares these action strings, including "cancle_push", so they must stay
        // exactly as written.
        servicerIntent.putExtra("action", "add_push");
        // The pre-increment makes the first code 1, and the same value is returned so the caller
        // can pass it to cancelPush.
        servicerIntent.putExtra("request_code", ++mPushcount);
        String strActions = JSON.toJSONString(actions);
        servicerIntent.putExtra("actionsBundle", strActions);
        try {
            context.startService(servicerIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPushcount;
    }

    static public void cancelPush(Context context, int pushcount) {
        // This guard checks only that some push was added in this process, not that pushcount was
        // ever issued; if nothing has been added yet, the call sends nothing.
        if (mPushcount >= 1) {
            Intent servicerIntent = new Intent(context, LocalPushService.class);
            servicerIntent.putExtra("action", "cancle_push");
            servicerIntent.putExtra("request_code", pushcount);
            try {
                context.startService(servicerIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static public void cancelAllPush(Context context) {
        Intent servicerIntent = new Intent(context, LocalPushService.class);
        servicerIntent.putExtra("action", "cancle_all_push");
        try {
            context.startService(servicerIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This stops the service directly, without it seeing any request.
     */
    static public void stopLocalPushEx(Context context) {
        Log.d(TAG, "stopLocalPushEx");
        Intent servicerIntent = new Intent(context, LocalPushService.class);
        context.stopService(servicerIntent);
    }

    static public void stopLocalPushService(Context context) {
        Log.d(TAG, "stopLocalPushService");
        Intent servicerIntent = new Intent(context, LocalPushService.class);
        // Unlike stopLocalPushEx, this delivers "stop_service" to the running service so that the
        // service handles its own shutdown.
        servicerIntent.putExtra("action", "stop_service");
        try {
            context.startService(servicerIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
