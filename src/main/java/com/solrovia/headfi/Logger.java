/*
 * Static logging front end: the debug, info, warn and error calls each forward a tagged message,
 * with any throwable's stack trace, to the Firebase Crashlytics log when their level is on, and
 * separately append the bare message to a text writer when file logging is on. Level switches all
 * start false and setEnabled turns them on or off together. File lines carry a 12-hour time of day
 * with milliseconds.
 */
package com.solrovia.headfi;

import android.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Used to log messages in the app
 */
public class Logger {

    private static boolean crashlyticsOnly, debugEnabled, errorEnabled, infoEnabled, loggingEnabled, verboseEnabled,
            warnEnabled, fileLoggingEnabled;

    private static Writer logWriter;

    private static void logToCrashlytics(int level, String loggingTag, String message, Throwable t) {
        // Example: tag "Net" and message "up" give "[Net] up"; a throwable adds a newline and then
        // its stack trace.
        String tagAndMessage = "[" + loggingTag + "] " + message;

        String stackTrace = "";
        if (t != null) {
            stackTrace = "\n" + Log.getStackTraceString(t);
        }

        if (crashlyticsOnly) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(tagAndMessage + stackTrace);
        } else {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(tagAndMessage + stackTrace);
        }
    }

    public static void debug(String loggingTag, String message) {
        debug(loggingTag, message, null);
    }

    public static void debug(String loggingTag, String message, Throwable t) {
        if (loggingEnabled || debugEnabled) {
            logToCrashlytics(Log.DEBUG, loggingTag, message, t);
        }

        // Runs whatever the level switches say, so file output depends only on fileLoggingEnabled
        // and the writer.
        writeToFile(message);
    }

    public static void error(String loggingTag, String message) {
        error(loggingTag, message, null);
    }

    public static void error(String loggingTag, String message, Throwable t) {
        if (loggingEnabled || errorEnabled) {
            logToCrashlytics(Log.ERROR, loggingTag, message, t);
        }

        writeToFile(message);
    }

    static void setEnabled(boolean enabled) {
        setEnabled(enabled, false);
    }

    static void setEnabled(boolean enabled, boolean enableCrashlyticsOnly) {
        // Crashlytics-only mode needs logging on; asking for it with enabled false throws before
        // any switch changes.
        if (enableCrashlyticsOnly && enabled == false) {
            throw new IllegalStateException("mEnable can't be false in Crashlytics Only Logging Mode");
        }

        loggingEnabled = debugEnabled = errorEnabled = infoEnabled = verboseEnabled = warnEnabled = enabled;
        crashlyticsOnly = enableCrashlyticsOnly;
    }

    private static String timestamp() {
        String timestamp = "";

        if(fileLoggingEnabled) {
            // The pattern uses hh, the 12-hour clock with no AM/PM marker, so 14:05:09.250 prints
            // as 02:05:09.250.
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss.SSS");
            timestamp = formatter.format(new Date());
        }

        return timestamp;
    }

    public static void info(String loggingTag, String message) {
        info(loggingTag, message, null);
    }

    public static void info(String loggingTag, String message, Throwable t) {
        if (loggingEnabled || infoEnabled) {
            logToCrashlytics(Log.INFO, loggingTag, message, t);
        }

        writeToFile(message);
    }


    private static void writeToFile(String message) {
        if(fileLoggingEnabled && (logWriter != null)) {
            try {
                logWriter.write(timestamp() + " - " + message + '\n');
            } catch(IOException ioe) {
                // A failed write is reported to the Android log and the line is dropped; the
                // caller is never told.
                Log.e("app", "Lo - In logger - the file couldn't be written to!" + ioe.getMessage());
            }
        }
    }


    public static void warn(String loggingTag, String message) {
        warn(loggingTag, message, null);
    }

    public static void warn(String loggingTag, String message, Throwable t) {
        if (loggingEnabled || warnEnabled) {
            logToCrashlytics(Log.WARN, loggingTag, message, t);
        }

        writeToFile(message);
    }

}
