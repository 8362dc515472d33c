/*
 * Sends log output through one process-wide Logger held in a static field. The field starts as
 * Logger.NONE, so every call does nothing until setLogger installs a real logger. Each method
 * checks for NONE before formatting, so format work is skipped while logging is off.
 * instantiateLogger builds a Logger by class name through reflection and calls its no-argument
 * constructor.
 */
package com.cydero.analytics.util;

import com.cydero.analytics.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

public class LogUtils {
    private static Logger logger = Logger.NONE;

    /**
     * A null argument resets the field to Logger.NONE, so the field is never null and the other
     * methods need no null check.
     */
    public static void setLogger(Logger logger) {
        if (logger == null) LogUtils.logger = Logger.NONE;
        else LogUtils.logger = logger;
    }

    public static void log(String message) {
        if (logger != Logger.NONE) {
            logger.log(message);
        }
    }

    public static void log (String format, Object... args) {
        if (logger != Logger.NONE) {
            // The message is formatted only after the NONE check passes, so a format string that
            // does not match its arguments throws only when logging is on.
            String message = String.format(format, args);
            logger.log(message);
        }
    }

    public static void visibleLog (String format, Object... args) {
        if (logger != Logger.NONE) {
            String message = String.format(format, args);
            logger.visibleLog(message);
        }
    }

    public static void logException(Throwable t, String format, Object... args) {
        if (logger != Logger.NONE) {
            // The message gets an "ERROR: " prefix, and the stack trace follows through the
            // one-argument overload; for example, format "id %d" with 7 logs "ERROR: id 7".
            logger.log(String.format("ERROR: %s", String.format(format, args)));
            logException(t);
        }
    }

    public static void logException(Throwable t) {
        if (logger != Logger.NONE) {
            // A null throwable logs nothing, even when a logger is installed.
            if (t != null) {
                //Log the exception
                StringWriter w = new StringWriter();
                PrintWriter pw = new PrintWriter(w);
                // The stack trace is written to a StringWriter so the logger gets it as plain text
                // through log.
                t.printStackTrace(pw);
                logger.log(w.toString());

                //This can be an exception and respond accordingly
                logger.logException(t);
            }
        }
    }

    /**
     * Never throws: any failure prints its stack trace to System.err and returns null, which
     * setLogger turns into Logger.NONE.
     */
    public static Logger instantiateLogger(String logClass) {
        try {
            return instantiateLoggerOrDie(logClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Logger instantiateLoggerOrDie(String logClass) {
        Class<?> logImpl;
        try {
            logImpl = Class.forName(logClass);
            if (logImpl == null) {
                throw new NullPointerException("Class does not exist " + logClass);
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not load logger implementation", e);
        }

        // Rejects interfaces and classes that do not implement Logger before any constructor
        // lookup.
        if (logImpl.isInterface() || !Logger.class.isAssignableFrom(logImpl)) {
            throw new RuntimeException(logImpl + " must implement " + Logger.class);
        }

        //No pretty functional api for this eek
        Constructor<?> ctor = null;
        // Takes the first declared constructor with no parameters, whatever its visibility.
        for (Constructor<?> candidate : logImpl.getDeclaredConstructors()) {
            if (candidate.getParameterTypes().length == 0) {
                ctor = candidate;
                break;
            }
        }

        if (ctor == null) {
            throw new RuntimeException("Logger must have a non-args constructor");
        }

        Logger impl;
        try {
            impl = (Logger) ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Can't instantiate logger implementation");
        }

        if (impl == null) {
            throw new RuntimeException("Unicorns: instantiation didn't fail but logger was null  for " + logClass);
        }
        return impl;
    }

}
