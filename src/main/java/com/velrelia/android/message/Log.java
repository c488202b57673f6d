/*
 * Wraps android.util.Log with a global minimum priority and an optional application tag. Every
 * logging overload ends in println. println drops messages below sFilterLevel, and when an
 * application tag is set it logs under that tag, with the caller's tag moved into the message.
 * init sets the tag from the app label and version name and chooses between logging everything or
 * nothing. The format overloads check the level before calling String.format, so filtered calls
 * skip formatting.
 */
package com.velrelia.android.message;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * 带应用名、版本号标签的日志输出
 */
public final class Log {
    /**
     * ALL lies below every android priority and NONE above all of them, so as filter levels they
     * let everything or nothing through.
     */
    public static final int ALL = -1;
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;
    public static final int NONE = Integer.MAX_VALUE;

    private static final String MESSAGE_TEMPLATE = "[%s]%s";

    /**
     * When null or empty, println logs under the caller's own tag.
     */
    private static String sApplicationTag;
    private static Object sSyncObject = new Object();
    /**
     * The default keeps everything in debug builds. Otherwise it is ASSERT - 2, which with
     * android's constants (ASSERT 7) is 5, WARN, so only WARN, ERROR and ASSERT pass.
     */
    private static int sFilterLevel = BuildConfig.DEBUG ? ALL : ASSERT - 2;

    public static void setApplicationTag(String tag) {
        sApplicationTag = tag;
    }

    public static String getApplicationTag() {
        return sApplicationTag;
    }

    /**
     * Writes go through sSyncObject; readers such as println read the field without the lock.
     */
    public static void setFilterLevel(int level) {
        synchronized (sSyncObject) {
            sFilterLevel = level;
        }
    }

    public static int getFilterLevel() {
        return sFilterLevel;
    }

    private Log() {
    }

    public static int v(String msg) {
        return println(android.util.Log.VERBOSE, null, msg);
    }

    public static int v(String tag, String msg) {
        return println(android.util.Log.VERBOSE, tag, msg);
    }

    /**
     * With two String arguments Java picks v(String, String) over this overload, so a format call
     * needs at least one argument. The level check comes first so filtered calls never format.
     */
    public static int v(String tag, String format, Object... args) {
        if (android.util.Log.VERBOSE < sFilterLevel) {
            return 0;
        }
        String msg = formatString(format, args);
        return println(android.util.Log.VERBOSE, tag, msg);
    }

    /**
     * The trace of tr follows the message on a new line; a null tr leaves only the message and a
     * trailing newline.
     */
    public static int v(String tag, String msg, Throwable tr) {
        return println(android.util.Log.VERBOSE, tag, msg + '\n' +
                getStackTraceString(tr));
    }

    public static int d(String msg) {
        return println(android.util.Log.DEBUG, null, msg);
    }

    public static int d(String tag, String msg) {
        return println(android.util.Log.DEBUG, tag, msg);
    }

    public static int d(String tag, String format, Object... args) {
        if (android.util.Log.DEBUG < sFilterLevel) {
            return 0;
        }
        String msg = formatString(format, args);
        return println(android.util.Log.DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(android.util.Log.DEBUG, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int i(String msg) {
        return println(android.util.Log.INFO, null, msg);
    }

    public static int i(String tag, String msg) {
        return println(android.util.Log.INFO, tag, msg);
    }

    public static int i(String tag, String format, Object... args) {
        if (android.util.Log.INFO < sFilterLevel) {
            return 0;
        }
        String msg = formatString(format, args);
        return println(android.util.Log.INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return println(android.util.Log.INFO, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int w(String msg) {
        return println(android.util.Log.WARN, null, msg);
    }

    public static int w(String tag, String msg) {
        return println(android.util.Log.WARN, tag, msg);
    }

    public static int w(String tag, String format, Object... args) {
        if (android.util.Log.WARN < sFilterLevel) {
            return 0;
        }
        String msg = formatString(format, args);
        return println(android.util.Log.WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(android.util.Log.WARN, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static int w(String tag, Throwable tr) {
        return println(android.util.Log.WARN, tag, getStackTraceString(tr));
    }

    public static int w(Throwable tr) {
        return println(android.util.Log.WARN, null, getStackTraceString(tr));
    }

    public static int e(String tag, String format, Object... args) {
        if (android.util.Log.ERROR < sFilterLevel) {
            return 0;
        }
        String msg = formatString(format, args);
        return println(android.util.Log.ERROR, tag, msg);
    }

    /**
     * Formats with Locale.US so numbers don't follow the device locale. If String.format throws,
     * for example on a bad pattern, the result is the raw format followed by each argument's
     * string form with no separators: ("a %q", 1, 2) gives "a %q12".
     */
    private static String formatString(String format, Object... args) {
        String s;
        try {
            s = String.format(Locale.US, format, args);
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(format);
            for (Object arg : args) {
                stringBuilder.append(arg);
            }
            s = stringBuilder.toString();
        }
        return s;
    }

    public static int e(String msg) {
        return println(android.util.Log.ERROR, null, msg);
    }

    public static int e(Throwable tr) {
        return println(android.util.Log.ERROR, null, getStackTraceString(tr));
    }

    public static int e(String tag, String msg) {
        return println(android.util.Log.ERROR, tag, msg);
    }

    public static int e(String msg, Throwable tr) {
        return println(android.util.Log.ERROR, null, msg + '\n' + getStackTraceString(tr));
    }

    public static int e(String tag, String msg, Throwable tr) {
        return println(android.util.Log.ERROR, tag, msg + '\n' + getStackTraceString(tr));
    }

    /**
     * Null yields an empty string; otherwise the full printStackTrace output, including causes, is
     * captured as a string.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Low-level logging call.
     *
     * @param priority The priority/type of this log message
     * @param tag      Used to identify the source of a log message. It usually identifies
     *                 the class or activity where the log call occurs.
     * @param msg      The message you would like logged.
     */
    public static int println(int priority, String tag, String msg) {
        // A null message is logged as an empty string rather than passed through.
        if (msg == null) {
            msg = "";
        }

        // Filtered calls return 0 without writing anything.
        if (priority < sFilterLevel) {
            return 0;
        }

        // Choosing an user-defined tag
        // Default prepend it to message
        if (!TextUtils.isEmpty(sApplicationTag) && !sApplicationTag.equals(tag)) {

            // Use normal path
            if (TextUtils.isEmpty(tag) && !TextUtils.isEmpty(sApplicationTag)) {
                // An empty caller tag is replaced by the application tag, with no prefix added.
                return android.util.Log.println(priority, sApplicationTag, msg);
            }

            // Prepend the message
            msg = formatString(MESSAGE_TEMPLATE, tag, msg);
            // Example with application tag "App/1.0": tag "Net" and message "hi" are logged under
            // "App/1.0" as "[Net]hi". The message is a format argument, not the pattern, so a %
            // inside it is kept as is. A caller tag equal to the application tag, or no
            // application tag at all, skips this block and logs unchanged.
            return android.util.Log.println(priority, sApplicationTag, msg);
        }

        // Use native logging interface
        return android.util.Log.println(priority, tag, msg);
    }

    /**
     * Checks only when the filter level is exactly ALL, as after init(context, true) or by default
     * in a debug build; at any other level a false condition is ignored.
     */
    public static void myAssert(boolean condition, String message) {
        if (sFilterLevel != ALL) {
            return;
        }
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * debug chooses ALL, which logs everything and enables myAssert, or NONE, which makes println
     * drop every message.
     */
    public static void init(Context context, boolean debug) {
        setApplicationTag(generateApplicationTag(context));
        setFilterLevel(debug ? Log.ALL : Log.NONE);
    }

    /**
     * Returns "label/versionName" from the package info. Returns null when context is null or the
     * package lookup fails, and a null tag makes println fall back to the callers' tags.
     */
    public static String generateApplicationTag(Context context) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // Wrap the application name and version name to a tag
                return String.format("%s/%s", context.getString(applicationInfo.labelRes),
                        packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Give up
        return null;
    }

    /**
     * Like generateApplicationTag, but reads the label from the context's ApplicationInfo and
     * returns it without the version; null only for a null context.
     */
    public static String generateApplicationTagWithoutVersionName(Context context) {
        String result = null;
        if (context != null) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return context.getString(applicationInfo.labelRes);
        }
        return result;
    }


}
