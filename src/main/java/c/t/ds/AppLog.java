/*
 * Builds each message by filling {} placeholders with the arguments in order. The message goes to
 * android.util.Log and, when a file has been set, is appended as a timestamped line to that file.
 * The four level methods differ only in the Android priority and the one-letter level written to
 * the file. The file is static state shared by all threads; setLogFile and writeToFile both lock
 * the class while using it.
 */
package c.t.ds;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: Android's log under the tag "Dropsync", and a log file when one is set.
 * Messages take {} placeholders; a last Throwable argument is logged with its stack.
 */
public final class AppLog {
    private static final String TAG = "Dropsync";
    /**
     * Guarded by the class lock; null means no file is written.
     */
    private static File logFile;

    private AppLog() {
    }

    public static void info(String fmt, Object... args) {
        log(Log.INFO, "I", fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        log(Log.WARN, "W", fmt, args);
    }

    public static void error(String fmt, Object... args) {
        log(Log.ERROR, "E", fmt, args);
    }

    public static void debug(String fmt, Object... args) {
        log(Log.DEBUG, "D", fmt, args);
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** Appends every line to the file from now on; null switches the file off. */
    public static synchronized void setLogFile(File file) {
        logFile = file;
    }

    private static void log(int priority, String level, String fmt, Object... args) {
        Throwable thrown = null;
        // A trailing Throwable is taken out of the argument list and fills no placeholder. For
        // example, info("x {}", e) keeps "{}" in the text and logs e's stack.
        int count = args == null ? 0 : args.length;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            thrown = (Throwable) args[--count];
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int used = 0;
        // A null fmt becomes the text "null".
        String text = String.valueOf(fmt);
        // Stops when either the placeholders or the arguments run out. Extra arguments are dropped
        // and extra placeholders stay literal. For example, "a {} b {}" with the single argument 7
        // gives "a 7 b {}".
        for (int at = text.indexOf("{}"); at >= 0 && used < count; at = text.indexOf("{}", from)) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        String message = sb.toString();
        String stack = thrown == null ? "" : "\n" + Log.getStackTraceString(thrown);
        Log.println(priority, TAG, message + stack);
        writeToFile(level, message, thrown);
    }

    private static synchronized void writeToFile(String level, String message, Throwable thrown) {
        if (logFile == null) {
            return;
        }
        // The file is opened in append mode for each line, so nothing stays open between calls. A
        // write failure only goes to Android's log.
        try (Writer out = new FileWriter(logFile, true)) {
            // SimpleDateFormat is not thread-safe, so a new one is made for each line.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            out.write(time + " " + level + " " + message + "\n");
            if (thrown != null) {
                StringWriter sw = new StringWriter();
                thrown.printStackTrace(new PrintWriter(sw));
                out.write(sw.toString());
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot write log file " + logFile, e);
        }
    }
}
