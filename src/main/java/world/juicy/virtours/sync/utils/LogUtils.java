package world.juicy.virtours.sync.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A wrapper class allowing to record logs into a text file as well as
 * redirecting to logcat
 */
public class LogUtils {
    private static final String mDefaultLogFileName = "report";
    /**
     * File logging is on by default, but nothing reaches a file until init sets the root
     * directory.
     */
    private static boolean mLogToFile = true, mLogToLogCat = true;
    private static String mLogFileName = mDefaultLogFileName;
    private static File mRootLogFile;

    /**
     * If the method is called without a file name the log file name is
     * automatically set to the default one
     *
     * @see #init(boolean,boolean,String,Context)
     */
    public static void init(boolean logToLogCat, boolean logToFile, Context context) {
        init(logToLogCat, logToFile, null, context);
    }

    /**
     * @param logToLogCat set to true if a redirection to logcat is wanted
     * @param logToFile   set to true if a redirection to a text file is wanted
     * @param logFileName if null or blank the default name is used
     */
    public static void init(boolean logToLogCat, boolean logToFile, String logFileName, Context context) {
        mLogToFile = logToFile;
        mLogToLogCat = logToLogCat;
        // A name that is null, empty or whitespace-only falls back to the default. Any other name
        // is used as given, without trimming.
        mLogFileName = logFileName == null || logFileName.trim().length() <= 0 ?
                mDefaultLogFileName : logFileName;
        // The root directory is only reassigned when storage is mounted. A repeated init with
        // unmounted storage keeps the previous directory, or null if none was ever set.
        initializeRootLogFile(context);
    }

    /**
     * @see #mLogFileName
     */
    public static String getLogFileName() {
        return mLogFileName;
    }

    /**
     * @see Log#d(String,String)
     */
    public static int d(String tag, String msg) {
        if (mLogToFile) appendLog(Log.DEBUG, tag, msg, null);
        // The file entry is written first and is independent of the logcat flag. The result is
        // logcat's return value, or 0 when logcat output is off.
        return mLogToLogCat ? Log.d(tag, msg) : 0;
    }

    /**
     * @see Log#d(String,String,Throwable)
     */
    @SuppressWarnings("unused")
    public static int d(String tag, String msg, Throwable tr) {
        if (mLogToFile) appendLog(Log.DEBUG, tag, msg, tr);
        return mLogToLogCat ? Log.d(tag, msg, tr) : 0;
    }

    /**
     * @see Log#e(String,String)
     */
    public static int e(String tag, String msg) {
        if (mLogToFile) appendLog(Log.ERROR, tag, msg, null);
        return mLogToLogCat ? Log.e(tag, msg) : 0;
    }

    /**
     * @see Log#e(String,String,Throwable)
     */
    public static int e(String tag, String msg, Throwable tr) {
        if (mLogToFile) appendLog(Log.ERROR, tag, msg, tr);
        return mLogToLogCat ? Log.e(tag, msg, tr) : 0;
    }

    /**
     * @see Log#getStackTraceString(Throwable)
     */
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * @see Log#i(String,String)
     */
    public static int i(String tag, String msg) {
        if (mLogToFile) appendLog(Log.INFO, tag, msg, null);
        return mLogToLogCat ? Log.i(tag, msg) : 0;
    }

    /**
     * @see Log#i(String,String,Throwable)
     */
    public static int i(String tag, String msg, Throwable tr) {
        if (mLogToFile) appendLog(Log.INFO, tag, msg, tr);
        return mLogToLogCat ? Log.i(tag, msg, tr) : 0;
    }

    /**
     * @see Log#isLoggable(String,int)
     */
    @SuppressWarnings("unused")
    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    /**
     * @see Log#println(int,String,String)
     */
    @SuppressWarnings("unused")
    public static int println(int priority, String tag, String msg) {
        if (mLogToFile) appendLog(priority, tag, msg, null);
        return mLogToLogCat ? Log.println(priority, tag, msg) : 0;
    }

    /**
     * @see Log#v(String,String,Throwable)
     */
    @SuppressWarnings("unused")
    public static int v(String tag, String msg, Throwable tr) {
        if (mLogToFile) appendLog(Log.VERBOSE, tag, msg, tr);
        return mLogToLogCat ? Log.v(tag, msg, tr) : 0;
    }

    /**
     * @see Log#v(String,String)
     */
    @SuppressWarnings("unused")
    public static int v(String tag, String msg) {
        if (mLogToFile) appendLog(Log.VERBOSE, tag, msg, null);
        return mLogToLogCat ? Log.v(tag, msg) : 0;
    }

    /**
     * @see Log#w(String,Throwable)
     */
    @SuppressWarnings("unused")
    public static int w(String tag, Throwable tr) {
        // An empty message keeps the usual line layout, so the entry reads "#S#  #E#" followed by
        // the stack trace block.
        if (mLogToFile) appendLog(Log.WARN, tag, "", tr);
        return mLogToLogCat ? Log.w(tag, tr) : 0;
    }

    /**
     * @see Log#w(String,String,Throwable)
     */
    @SuppressWarnings("unused")
    public static int w(String tag, String msg, Throwable tr) {
        if (mLogToFile) appendLog(Log.WARN, tag, msg, tr);
        return mLogToLogCat ? Log.w(tag, msg, tr) : 0;
    }

    /**
     * @see Log#w(String,String)
     */
    public static int w(String tag, String msg) {
        if (mLogToFile) appendLog(Log.WARN, tag, msg, null);
        return mLogToLogCat ? Log.w(tag, msg) : 0;
    }

    /**
     * @see Log#wtf(String,Throwable)
     */
    @SuppressWarnings("unused")
    public static int wtf(String tag, Throwable tr) {
        // 0 matches none of the Log priority constants, so priorityToString falls to its default
        // and the entry is labelled "WTF    ".
        if (mLogToFile) appendLog(0, tag, "", tr);
        return mLogToLogCat ? Log.wtf(tag, tr) : 0;
    }

    /**
     * @see Log#wtf(String,String,Throwable)
     */
    @SuppressWarnings("unused")
    public static int wtf(String tag, String msg, Throwable tr) {
        if (mLogToFile) appendLog(0, tag, msg, tr);
        return mLogToLogCat ? Log.wtf(tag, msg, tr) : 0;
    }

    /**
     * @see Log#wtf(String,String)
     */
    @SuppressWarnings("unused")
    public static int wtf(String tag, String msg) {
        if (mLogToFile) appendLog(0, tag, msg, null);
        return mLogToLogCat ? Log.wtf(tag, msg) : 0;
    }

    /**
     * @see LogUtils#init(boolean, boolean, Context)
     */
    private static void initializeRootLogFile(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mRootLogFile = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }
    }

    /**
     * @see #mRootLogFile
     */
    @SuppressWarnings("unused")
    public static File getRootLogFile() {
        return mRootLogFile;
    }

    /**
     * @return an array of two String where the first element is a date
     * (yyyyMMdd) and the second one is a time (HH:mm:ss) in the Gregorian
     * calendar format. The time zone is hard-coded to GMT+01:00 with the
     * Italian locale.
     */
    public static String[] getCurrentDateTimeDuple() {
        // A fixed GMT+01:00 offset is used rather than the device zone, with no daylight-saving
        // shift. The day file therefore rolls over at midnight of that offset on every device.
        // Date and time come from one Calendar snapshot, so a line's time always matches its
        // file's date.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"), Locale.ITALY);
        // Calendar.MONTH is zero-based, hence the +1. Fields under 10 get a leading "0", so month
        // 9 becomes "09" and the date is always 8 digits.
        String date = "" + calendar.get(Calendar.YEAR) +
                ((calendar.get(Calendar.MONTH) + 1 < 10) ?
                        "0" + (calendar.get(Calendar.MONTH) + 1) : (calendar.get(Calendar.MONTH) + 1)) +
                ((calendar.get(Calendar.DATE) < 10) ? "0" + calendar.get(Calendar.DATE) : calendar.get(Calendar.DATE));

        String time = "" + ((calendar.get(Calendar.HOUR_OF_DAY) < 10) ? "0" + calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR_OF_DAY)) +
                ":" + ((calendar.get(Calendar.MINUTE) < 10) ? "0" + calendar.get(Calendar.MINUTE) : calendar.get(Calendar.MINUTE)) +
                ":" + ((calendar.get(Calendar.SECOND) < 10) ? "0" + calendar.get(Calendar.SECOND) : calendar.get(Calendar.SECOND));

        return new String[]{date, time};
    }

    /**
     * Base method which actually add a log in a file in an appropriate place
     */
    private static void appendLog(int priority, String tag, String msg, Throwable throwable) {
        // The file entry is silently dropped while no root directory is set: before init, or when
        // storage was not mounted at init. Logcat output still happens in the callers.
        if (mRootLogFile == null) return;
        String[] dateTimeDuple = getCurrentDateTimeDuple();
        // One file per day, named <mLogFileName>_<yyyyMMdd>.log inside the root directory.
        File file = new File(mRootLogFile, mLogFileName + "_" + dateTimeDuple[0] + ".log");

        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    Log.e(LogUtils.class.getSimpleName(), "appendLog(s): unable to create mLogToLogCat file");
                    return;
                }
            } catch (IOException e) {
                Log.e(LogUtils.class.getSimpleName(), "appendLog(s): " + e.getLocalizedMessage());
                e.printStackTrace();
                return;
            }
        }

        // The file is reopened in append mode on every call, so earlier entries are kept.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
            // Line layout is "(HH:mm:ss) (LEVEL  ) (tag) #S# msg #E#". The markers delimit the
            // message, which may itself contain line breaks.
            writer.append("(").append(dateTimeDuple[1]).append(") (").append(priorityToString(priority)).append(") (")
                    .append(tag).append(") #S# ").append(msg).append(" #E#");
            writer.newLine();
            if (throwable != null) {
                writer.append("(BEGIN_STACKTRACE)");
                writer.newLine();
                writer.append(getStackTraceString(throwable)).append("(END_STACKTRACE)");
                writer.newLine();
            }
        } catch (IOException e) {
            Log.e(LogUtils.class.getSimpleName(), "appendLog(s): " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * @return a 7 character string representation of a priority (in Android
     * Log priorities set: VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6),
     * ASSERT(7)); any other priority returns "WTF    ".
     */
    private static String priorityToString(int priority) {
        // Every label is 7 characters wide, so the level column lines up across entries.
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG  ";
            case Log.INFO:
                return "INFO   ";
            case Log.WARN:
                return "WARN   ";
            case Log.ERROR:
                return "ERROR  ";
            case Log.ASSERT:
                return "ASSERT ";
            default:
                return "WTF    ";
        }
    }
}
