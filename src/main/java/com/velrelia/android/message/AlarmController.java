/*
 * Schedules alarms that fire one stored PendingIntent through the system AlarmManager, either
 * repeating on the clock counted from boot or once at a wall-clock time. The one-shot times come
 * from randomPeriod, which picks a random instant inside a window of hours. getNextRandAlarmTime
 * and the test variant use the per-instance hours set by the constructor or setAlarmParameter,
 * while calcNextTimeToRequest and the period checks use the fixed constants. Every schedule call
 * reuses the same PendingIntent, so a new call replaces the pending alarm, and cancelAlarm clears
 * whichever one is set.
 */
package com.velrelia.android.message;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Date;
import java.util.Random;

public class AlarmController {
    private static String LOGTAG = "C2DMService";
    private final AlarmManager mAlarmManager;
    private final PendingIntent mAction;
    private int mAlarmId;
    private long mInterval;
    /**
     * Hours of the day, 0 to 23, that bound the random window; they default to 8 and 10.
     */
    private int mStartHour, mEndHour;

    public AlarmController(Context context, PendingIntent action, int alarmId) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAction = action;
        mAlarmId = alarmId;
        mInterval = ALARM_INTERVAL;
        mStartHour = START_HOUR;
        mEndHour = END_HOUR;
    }

    public void setupRepeatingAlarm() {
        setupRepeatingAlarm(ALARM_INTERVAL);
    }

    public void setupRepeatingAlarm(long interval) {
        setupRepeatingAlarm(interval, interval);
    }

    public void setupRepeatingAlarm(long delayTime, long interval) {
        Log.v(LOGTAG, "setupAlarm trigger after : " + interval + "ms");
        // ELAPSED_REALTIME counts from boot, so the first trigger comes delayTime ms from now even
        // if the wall clock is changed, and it does not wake a sleeping device.
        long triggerTime = SystemClock.elapsedRealtime() + delayTime;
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerTime, interval, mAction);
    }

    public void cancelAlarm() {
        Log.v(LOGTAG, "cancelAlarm");
        mAlarmManager.cancel(mAction);
    }

    public void setupAlarmAt(long time) {
        Log.v(LOGTAG, "setupAlarm trigger at : " + new Date(time).toLocaleString());
        // RTC takes wall-clock milliseconds since the epoch and, like ELAPSED_REALTIME, does not
        // wake the device.
        mAlarmManager.set(AlarmManager.RTC, time, mAction);
    }

    /**
     * There is no range check here: equal hours give a window span of zero, and
     * getNextRandAlarmTime then throws ArithmeticException from the modulo in randomPeriod.
     */
    public void setAlarmParameter(int startHour, int endHour) {
        mStartHour = startHour;
        mEndHour = endHour;
    }

    public int getAlarmId() {
        return mAlarmId;
    }

    public long getNextRandAlarmTime() {
        return getNextRandAlarmTime(0, 0);
    }

    public long getNextRandAlarmTime(long delay) {
        return getNextRandAlarmTime(delay, 0);
    }

    public long getNextRandAlarmTime(boolean forceNextDay) {
        return getNextRandAlarmTime(0, forceNextDay? 1 : 0);
    }

    public long getNextRandAlarmTime(int delayDays) {
        return getNextRandAlarmTime(0, delayDays);
    }

    /**
     * With hours 8 to 10 and no delay, a call at 07:30 returns a time today between 08:00 and
     * 10:00, a call at 09:15 returns the same span tomorrow, and delayDays 3 returns it three days
     * ahead.
     */
    public long getNextRandAlarmTime(long delay, int delayDays) {
        long _time;
        Date _now = new Date(System.currentTimeMillis() + delay);
        // The hour must be read here, before randomPeriod overwrites the hour, minute and second
        // of _now.
        int hours_now = _now.getHours();
        // The window length wraps past midnight: hours 8 and 10 give (10+24-8)%24 = 2 hours, and
        // hours 22 and 2 give 4 hours.
        long alarmTime = randomPeriod(_now, mStartHour, (mEndHour + 24 - mStartHour) % 24 * AlarmManager.INTERVAL_HOUR);
        // Only a same-day request before the window opens keeps today's slot; otherwise delayDays
        // days are added, and at least one, so that a window already begun moves to the next day.
        if (delayDays == 0 && hours_now < mStartHour)
            _time = alarmTime;
        else
            _time = alarmTime + AlarmManager.INTERVAL_DAY * Math.max(delayDays, 1);

        return _time;
    }

    public void setupNextRandAlarm() {
        long nextTime = getNextRandAlarmTime();
        setupAlarmAt(nextTime);
    }

    public long setupNextRandAlarmForTest() {
        return setupNextRandAlarmForTest(0);
    }

    public long setupNextRandAlarmForTest(long delay) {
        long alarmTime;
        Date _now = new Date(System.currentTimeMillis() + delay);
        int hours_now = _now.getHours();
        if (hours_now < mStartHour) {
            // For testing, the window is only 10 seconds long, starting at the start hour, today
            // or tomorrow.
            alarmTime = randomPeriod(_now, mStartHour, 10000);
        } else {
            alarmTime = randomPeriod(_now, mStartHour, 10000) + AlarmManager.INTERVAL_DAY;
        }
        setupAlarmAt(alarmTime);
        return alarmTime;
    }

    public void setupNoCheckNextAlarm(int interval) {
        Date _now = new Date();
        // The time is interval ms after now, with no window check.
        long nextTime = _now.getTime() + interval;
        setupAlarmAt(nextTime);
    }

    public void setupNextAlarm() {
        long nextTime = calcNextTimeToRequest();
        setupAlarmAt(nextTime);
    }

    private long calcNextTimeToRequest() {
        Date date = new Date();
        long curMSec = date.getTime();
        Date nextDate = new Date(curMSec + ALARM_INTERVAL);
        long stampMsec;
        // Unlike getNextRandAlarmTime, this uses the fixed constants. A random time in the 8 to 10
        // window is chosen only when now is before 8 and half an hour later is at or past 10.
        // Otherwise the result is 30 minutes ahead, so at 14:00 it is 14:30.
        if (isBeforeSpecifiedPeriod(date) && isAfterSpecifiedPeriod(nextDate)) {
            stampMsec = randomPeriod(date);
        } else {
            stampMsec = curMSec + ALARM_INTERVAL;
        }
        return stampMsec;
    }

    public boolean isInSpecifiedPeriod(Date date) {
        int hours = date.getHours();
        // Hours 8 and 9 count as inside the period; 10:00 does not.
        if (hours >= START_HOUR && hours < END_HOUR) {
            return true;
        }
        return false;
    }

    private boolean isBeforeSpecifiedPeriod(Date date) {
        if (date.getHours() < START_HOUR) {
            return true;
        }
        return false;
    }

    private boolean isAfterSpecifiedPeriod(Date date) {
        if (date.getHours() >= END_HOUR) {
            return true;
        }
        return false;
    }

    private long randomPeriod(Date date) {
        return randomPeriod(date, START_HOUR, SPECIFIED_PERIOD);
    }

    private long randomPeriod(Date date, int startTime, long interval) {
        // This changes the caller's Date and leaves its milliseconds as they were; these Date
        // getters and setters work in the local time zone.
        date.setHours(startTime);
        date.setMinutes(0);
        date.setSeconds(0);
        // The offset lies in [0, interval), so the result falls inside the window that starts at
        // the start hour.
        return date.getTime() + (Math.abs(new Random().nextLong()) % interval);
    }

    private static final int START_HOUR = 8;
    private static final int END_HOUR = 10;

    private static final long SPECIFIED_PERIOD = AlarmManager.INTERVAL_HOUR * 2;
    private static final long ALARM_INTERVAL = AlarmManager.INTERVAL_HOUR / 2;
}
