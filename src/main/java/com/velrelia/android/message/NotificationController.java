/*
 * Posts and cancels one app notification under a fixed id, with a tap action supplied by the
 * caller. The title and content can be stored with setNotification and posted later by the
 * no-argument sendNotification, or passed in directly. Each post builds a new notification that
 * replaces any earlier one with the same id. That notification is kept in mNotification for
 * updateSendTime.
 */
package com.velrelia.android.message;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

/**
 * notification 管理类
 */
public class NotificationController {
    private static String TAG = "NotificationController";
    private final NotificationManager mNotificationManager;
    private final PendingIntent mAction;
    private final int mNotificationId;
    private Context mContext;
    /**
     * Package-visible; null until the first post.
     */
    Notification mNotification;
    private String mTitle;
    private String mContent;


    public NotificationController(Context context, PendingIntent action, int id) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mAction = action;
        mNotificationId = id;
        mNotification = null;
    }




    public void sendNotification(){
        sendNotification(mTitle,mContent);
    }

    public int getNotificationId(){
        return mNotificationId;
    }



    public void cancelNotification(){
        mNotificationManager.cancel(mNotificationId);
    }

    /**
     * Only stores the strings for sendNotification(); nothing is posted here.
     */
    public void setNotification(String title,String content,long when){
         mTitle = title;
         mContent = content;
    }

    /**
     * Needs a prior post, otherwise mNotification is null and this throws NullPointerException; no
     * notify call follows the change.
     */
    public void updateSendTime(long when){
        // mNotification is the notification that sendNotification last posted.
        mNotification.when = when;
    }


    public void sendNotification(String title, String content) {
        // The three flags are constant true, so every post uses sound, vibration and lights.
        boolean showSound = true;
        boolean showLights = true;
        boolean showVibration = true;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(getAppIcon(mContext));
        builder.setContentIntent(mAction);
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(content);

        if (showSound) {
            //默认声音
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (showVibration) {
            // Android reads the pattern as: wait 1000 ms, then vibrate 1000 ms.
            long[] pattern = new long[]{1000, 1000};
            builder.setVibrate(pattern);
        }

        if (showLights) {
            // Green light, on for 3000 ms and off for 3000 ms.
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        //标记通知弹出的时间
        builder.setWhen(System.currentTimeMillis());

             /*
              * 点击了消息列表的删除按钮则会发送一个广播
             */
        Intent delIntent = new Intent();
        // The delete broadcast's action is the package name plus ".deletePush", with the extra
        // msg=delete. Using the notification id as the request code keeps each id's PendingIntent
        // separate, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        delIntent.setAction(mContext.getPackageName() + ".deletePush");
        delIntent.putExtra("msg", "delete");
        PendingIntent broadcast = PendingIntent.getBroadcast(mContext, mNotificationId, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(broadcast);

        mNotification = builder.build();

        // Posting again under the same id replaces the previous notification instead of adding a
        // new one.
        mNotificationManager.notify(mNotificationId, mNotification);
    }


    /**
     * Adds id to the shared LocalPushService.channels collection at most once, checking contains
     * before add.
     */
    @TargetApi(24)
    private void createChannelIfNeeded(String id, String name, String sound, boolean showLights, boolean showVibration,String description) {
        // Only records the channel id
        if (!LocalPushService.channels.contains(id)) {
            LocalPushService.channels.add(id);
        }
    }

    /**
     * 获取应用图标 id
     */
    public static int getAppIcon(Context context) {
        // Returns 0 when the package lookup fails; the exception is only printed.
        int icon = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            icon = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }




}
