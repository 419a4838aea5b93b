package com.welvavex.common.util;

import com.welvavex.common.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.impl.MySimpleLoggerFactory;

/**
 * The program's log. Levels are Android's numbers: 2 verbose, 3 debug, 4 info, 5 warn, 6 error.
 * <p>
 * Every message at or above the current level goes to the console and, once initLogging has run,
 * to the log file (getLogFile) through slf4j. initLogging also keeps everything written to the
 * console in the console log file (getConsoleLogFile). The files of the previous run are kept as
 * the backup files.
 */
public final class LogUtils {

    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;

    private static final String LOG_FILE = "WelvavexUnity.txt";
    private static final String BACKUP_LOG_FILE = "WelvavexUnity.backup.txt";
    private static final String CONSOLE_LOG_FILE = "WelvavexUnityConsole.txt";
    private static final String CONSOLE_BACKUP_FILE = "WelvavexUnityConsole.backup.txt";
    private static final String ADAL_LOG_FILE = "ADAL4j.log.txt";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /** Toast length for et and wt: long. */
    private static final int TOAST_LONG = 1;

    private static volatile int logLevel = INFO;
    private static volatile Logger fileLogger;

    private LogUtils() {
    }

    /**
     * Moves the previous run's log files to the backup files, keeps the console output in the
     * console log file, and starts writing the log file. The log file's path must already be set
     * in the system property org.slf4j.simpleLogger.logFile, because slf4j reads it only once.
     */
    public static synchronized void initLogging() {
        if (fileLogger != null) {
            return;
        }
        getLogDir().mkdirs();
        moveToBackup(getLogFile(), getBackupLogFile());
        moveToBackup(getConsoleLogFile(), getConsoleBackupFile());
        try {
            final OutputStream consoleFile = new FileOutputStream(getConsoleLogFile(), true);
            System.setOut(new PrintStream(new TeeOutputStream(System.out, consoleFile), true));
            System.setErr(new PrintStream(new TeeOutputStream(System.err, consoleFile), true));
        } catch (IOException e) {
            e("Unable to write console log file " + getConsoleLogFile(), e);
        }
        if (System.getProperty("org.slf4j.simpleLogger.showDateTime") == null) {
            System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
            System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", DATE_FORMAT);
        }
        fileLogger = new MySimpleLoggerFactory(true).getLogger("WelvavexUnity", true);
    }

    private static void moveToBackup(File file, File backup) {
        if (file.isFile() && file.length() > 0) {
            try {
                Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                System.err.println("Unable to back up " + file + ": " + e);
            }
        }
    }

    /**
     * With debug on, every level is logged; otherwise info and above.
     */
    public static void setDebug(boolean debug) {
        logLevel = debug ? VERBOSE : INFO;
    }

    public static boolean isLoggable(int level) {
        return level >= logLevel;
    }

    private static File getLogDir() {
        return Platform.getInstance().getExternalDocumentRoot();
    }

    public static File getLogFile() {
        return new File(getLogDir(), LOG_FILE);
    }

    public static File getBackupLogFile() {
        return new File(getLogDir(), BACKUP_LOG_FILE);
    }

    public static File getConsoleLogFile() {
        return new File(getLogDir(), CONSOLE_LOG_FILE);
    }

    public static File getConsoleBackupFile() {
        return new File(getLogDir(), CONSOLE_BACKUP_FILE);
    }

    /**
     * The log file of the ADAL sign-in library.
     */
    public static File getADALLogFile() {
        return new File(getLogDir(), ADAL_LOG_FILE);
    }

    public static void v(String msg) {
        write(VERBOSE, msg, null);
    }

    public static void v(String msg, Throwable t) {
        write(VERBOSE, msg, t);
    }

    public static void d(String msg) {
        write(DEBUG, msg, null);
    }

    public static void d(String msg, Throwable t) {
        write(DEBUG, msg, t);
    }

    public static void i(String msg) {
        write(INFO, msg, null);
    }

    public static void i(String msg, Throwable t) {
        write(INFO, msg, t);
    }

    public static void w(String msg) {
        write(WARN, msg, null);
    }

    public static void w(String msg, Throwable t) {
        write(WARN, msg, t);
    }

    public static void e(String msg) {
        write(ERROR, msg, null);
    }

    public static void e(String msg, Throwable t) {
        write(ERROR, msg, t);
    }

    /**
     * Logs an error and also shows it to the user as a toast.
     */
    public static void et(String msg) {
        log(ERROR, msg, null, true);
    }

    public static void et(String msg, Throwable t) {
        log(ERROR, msg, t, true);
    }

    /**
     * Logs a warning and also shows it to the user as a toast.
     */
    public static void wt(String msg) {
        log(WARN, msg, null, true);
    }

    public static void wt(String msg, Throwable t) {
        log(WARN, msg, t, true);
    }

    /**
     * Logs at the given level, and with toast also shows the message as a toast.
     */
    public static void log(int level, String msg, boolean toast) {
        log(level, msg, null, toast);
    }

    private static void log(int level, String msg, Throwable t, boolean toast) {
        write(level, msg, t);
        Platform platform = Platform.getInstance();
        if (toast && platform != null) {
            platform.showToast(msg, TOAST_LONG);
        }
    }

    private static void write(int level, String msg, Throwable t) {
        if (!isLoggable(level)) {
            return;
        }
        String thread = Thread.currentThread().getName();
        String line = new SimpleDateFormat(DATE_FORMAT).format(new Date())
                + " " + levelName(level) + " [" + thread + "] " + msg;
        PrintStream console = level >= WARN ? System.err : System.out;
        synchronized (LogUtils.class) {
            console.println(line);
            if (t != null) {
                t.printStackTrace(console);
            }
        }
        Logger logger = fileLogger;
        if (logger != null) {
            switch (level) {
                case VERBOSE:
                    logger.trace(msg, t);
                    break;
                case DEBUG:
                    logger.debug(msg, t);
                    break;
                case INFO:
                    logger.info(msg, t);
                    break;
                case WARN:
                    logger.warn(msg, t);
                    break;
                default:
                    logger.error(msg, t);
                    break;
            }
        }
    }

    private static String levelName(int level) {
        switch (level) {
            case VERBOSE:
                return "V";
            case DEBUG:
                return "D";
            case INFO:
                return "I";
            case WARN:
                return "W";
            default:
                return "E";
        }
    }

    /**
     * Describes an object by its id and, when there is one, its description, e.g. "12 'Main'".
     */
    public static String toStringWithValidId(long id, Object description) {
        return description == null ? String.valueOf(id) : id + " '" + description + "'";
    }

    /**
     * Describes an object by the given values, separated by spaces, e.g. "12 main".
     */
    public static String toString(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Logs, at debug level, how many bytes the value takes when serialized.
     */
    public static void logSerializedSize(String name, Object value) {
        if (!isLoggable(DEBUG)) {
            return;
        }
        if (value == null) {
            d(name + ": null");
        } else if (value instanceof Serializable) {
            byte[] bytes = StreamUtils.serialize((Serializable) value);
            d(name + ": " + (bytes == null ? "not serializable" : bytes.length + " byte(s) serialized"));
        } else {
            d(name + ": " + value.getClass().getName() + " is not Serializable");
        }
    }

    /**
     * Writes everything to both streams.
     */
    private static final class TeeOutputStream extends OutputStream {
        private final OutputStream first;
        private final OutputStream second;

        TeeOutputStream(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int b) throws IOException {
            first.write(b);
            second.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            first.write(b, off, len);
            second.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            first.flush();
            second.flush();
        }
    }
}
