/*
 * Checks the logging wrapper. A stream handler gets formatted lines filtered by the logger's own
 * level, an AsyncHandler writes every queued record on close, and SpaceTimeFormatter puts a
 * millisecond timestamp before each line.
 */
package com.ralbeno.kit.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.junit.Test;

public class LoggerTest {

    @Test
    public void streamHandlerGetsFormattedLinesAtTheLoggersLevel() throws Exception {
        // Set before the handler is added, so the new handler formats with it and the lines carry
        // no timestamp.
        Logger.setDefaultFormatter(new TestFormatter());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Handler handler = Logger.addStreamHandler(out);
        // The handler passes everything, so only the logger's VERBOSE level decides: debug is
        // dropped, while verbose and error are kept.
        Logger.setDefaultHandlerLevel(Logger.Level.DEBUG);
        Logger logger = Logger.getLogger("com.example.Widget");
        logger.setLevel(Logger.Level.VERBOSE);

        logger.debug("hidden");
        logger.verbose("shown");
        // A message with a newline becomes two lines, each with its own level and tag.
        logger.error("first\nsecond");
        String text = "";
        // Output arrives asynchronously, so the stream is flushed and read every 10 ms, for up to
        // 5 s, until the last line shows.
        for (int i = 0; i < 500 && !text.contains("second"); ++i) {
            Thread.sleep(10);
            handler.flush();
            text = out.toString("UTF-8");
        }
        Logger.removeStreamHandler(out);

        // The level is padded to one width, and the tag is the last part of the logger name:
        // "com.example.Widget" gives [Widget].
        assertEquals("<VERBOSE> [Widget] shown\n<ERROR>   [Widget] first\n<ERROR>   [Widget] second\n",
                text);
        assertFalse(text.contains("hidden"));
    }

    @Test
    public void closingAnAsyncHandlerWritesTheRecordsStillQueued() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AsyncHandler handler = new AsyncHandler(new StreamHandler(out, new TestFormatter()));
        for (int i = 0; i < 30; ++i) {
            LogRecord record = new LogRecord(Level.INFO, "record " + i);
            record.setLoggerName("Pump");
            handler.publish(record);
        }
        handler.close();

        // An INFO record appears as NORMAL. close() must have written every queued record, up to
        // the last of the 30.
        assertTrue(out.toString("UTF-8").endsWith("<NORMAL>  [Pump] record 29\n"));
    }

    @Test
    public void spaceTimeFormatterPrefixesTheTime() {
        LogRecord record = new LogRecord(Level.WARNING, "careful");
        record.setLoggerName("a.b.Pump");
        String line = new SpaceTimeFormatter().format(record);
        assertTrue(line, line.matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: <WARNING> \\[Pump\\] careful\n"));
    }
}
