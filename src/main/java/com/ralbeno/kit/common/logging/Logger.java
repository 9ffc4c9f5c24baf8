/*
 * Wraps java.util.logging behind a five-level enum and a per-name cache of wrapper loggers, and
 * sends all output through handlers attached to the root logger. The first call to getLogger or to
 * any handler method strips the root logger's existing handlers and installs a placeholder
 * default. The first handler added afterwards becomes the default, and each added handler copies
 * the formatter of the current default. Console, file and stream handlers are each wrapped in
 * AsyncHandler; stream handlers are also kept by stream so that one can be removed on its own.
 */
package com.ralbeno.kit.common.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.StreamHandler;

public class Logger
{
    private final java.util.logging.Logger logger;

    /**
     * Wrappers keyed by logger name; getLogger creates each on first request and returns the same
     * one afterwards.
     */
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();
    /**
     * Lets removeStreamHandler find the handler made for a stream; adding a second handler for the
     * same stream replaces the earlier entry.
     */
    private static final Map<OutputStream, Handler> STREAMS = new ConcurrentHashMap<OutputStream, Handler>();
    /**
     * Applied only when getLogger first creates a wrapper; changing it later leaves cached loggers
     * at their current level.
     */
    private static Level DEFAULT_LEVEL = Level.NORMAL;
    private static Handler DEFAULT_HANDLER = null;

    public static void setDefaultLevel(Level level)
    {
        DEFAULT_LEVEL = level;
    }

    /**
     * Before any handler is added this sets the level on the placeholder; afterwards it sets it on
     * the first added handler, which for AsyncHandler forwards to the wrapped handler.
     */
    public static void setDefaultHandlerLevel(Level level) {
        Handler h = getDefaultHandler();
        h.setLevel(translateLevel(level));
    }

    public static void setDefaultFormatter(Formatter formatter) {
        Handler h = getDefaultHandler();
        h.setFormatter(formatter);
    }

    public static void addConsoleHandler() {
        Handler ah = new AsyncHandler(new ConsoleHandler());

        addHandler(ah);
    }

    public static void addFileHandler(String pattern, int limit, int count, boolean append) throws IOException {
        Handler ah = new AsyncHandler(new FileHandler(pattern, limit, count, append));

        addHandler(ah);
    }

    public static Handler addStreamHandler(OutputStream stream) {
        Handler ah = new AsyncHandler(new StreamHandler(stream, new SpaceTimeFormatter()));

        addHandler(ah);

        STREAMS.put(stream, ah);

        return ah;
    }

    public static void removeStreamHandler(OutputStream stream) {

        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");

        // An unknown stream gives null here, which root.removeHandler ignores.
        Handler handler = STREAMS.remove(stream);
        root.removeHandler(handler);
        // Closing writes the records still queued, ends the handler's thread and closes the
        // stream, as close() does for every handler.
        if(handler != null) {
            handler.close();
        }
    }

    public static Logger getLogger(String name)
    {
        // Called for its side effect: the root's original handlers are removed before the first
        // logger is used.
        getDefaultHandler();
        Logger l = LOGGERS.get(name);
        if(l == null) {
            java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
            l = new Logger(logger);
            l.setLevel(DEFAULT_LEVEL);
            LOGGERS.put(name, l);
        }
        return l;
    }
    
    public static void close() {
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        Handler[] handlers = root.getHandlers();


        // Each handler is closed before it is detached; for AsyncHandler this publishes the
        // records still queued.
        for(Handler h: handlers) {
            h.close();

            root.removeHandler(h);
        }
    }

    public void log(String text)
    {
        logger.info(text);
    }

    public void warning(String text)
    {
        logger.warning(text);
    }

    public void error(String text)
    {
        logger.severe(text);
    }

    public void verbose(String text)
    {
        logger.fine(text);
    }

    public void debug(String text)
    {
        logger.finest(text);
    }

    /**
     * Ordered from least to most output; translateLevel maps each value to a java.util.logging
     * level.
     */
    public enum Level
    {
        OFF,
        ERROR,
        WARNING,
        NORMAL,
        VERBOSE,
        DEBUG,
    }

    public void setLevel(Level level)
    {
        logger.setLevel(translateLevel(level));
    }

    private Logger(java.util.logging.Logger logger)
    {
        this.logger = logger;
    }

    private static void addHandler(Handler handler) {
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        Handler h = getDefaultHandler();

        // the first real handler replaces the placeholder default
        if(h instanceof DummyHandler) {
            DEFAULT_HANDLER = handler;
        }

        // Copies the current default's formatter, so setDefaultFormatter(f) before the first
        // addConsoleHandler gives that handler f, and later handlers get the first handler's
        // formatter.
        handler.setFormatter(h.getFormatter());


        root.addHandler(handler);
    }

    private static Handler getDefaultHandler() {
        // Runs only while no default exists, so root handlers added later by other code are not
        // removed.
        if(DEFAULT_HANDLER == null) {
            java.util.logging.Logger root = java.util.logging.Logger.getLogger("");

            Handler[] handlers = root.getHandlers();

            for(Handler h: handlers) {
                root.removeHandler(h);
            }

            DEFAULT_HANDLER = new DummyHandler();
        }

        return DEFAULT_HANDLER;
    }

    /**
     * A null level throws NullPointerException from the switch.
     */
    public static java.util.logging.Level translateLevel(Level level)
    {

        switch (level)
        {
            case OFF:
                return java.util.logging.Level.OFF;
            case ERROR:
                return java.util.logging.Level.SEVERE;
            case WARNING:
                return java.util.logging.Level.WARNING;
            case NORMAL:
                return java.util.logging.Level.INFO;
            case VERBOSE:
                return java.util.logging.Level.FINE;
            case DEBUG:
                return java.util.logging.Level.FINEST;
            default:
                return java.util.logging.Level.FINEST;
        }
    }

    /**
     * Only these six exact levels map back; any other, such as FINER, CONFIG or ALL, becomes
     * DEBUG.
     */
    public static Level translateLevel(java.util.logging.Level level)
    {

        if(level.equals(java.util.logging.Level.OFF))
            return Level.OFF;
        if(level.equals(java.util.logging.Level.SEVERE))
            return Level.ERROR;
        if(level.equals(java.util.logging.Level.WARNING))
            return Level.WARNING;
        if(level.equals(java.util.logging.Level.INFO))
            return Level.NORMAL;
        if(level.equals(java.util.logging.Level.FINE))
            return Level.VERBOSE;
        if(level.equals(java.util.logging.Level.FINEST))
            return Level.DEBUG;

        return Level.DEBUG;
    }

}
