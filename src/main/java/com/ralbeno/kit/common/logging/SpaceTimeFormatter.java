/*
 * Formats a record as one output line per message line, each prefixed with the record's time, the
 * translated level in angle brackets padded to ten characters, and the last segment of the logger
 * name in brackets. The default pattern is used unless another is given.
 */
package com.ralbeno.kit.common.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SpaceTimeFormatter extends Formatter
{
    /**
     * Formats the record's millis as ISO date, a space, then hours:minutes:seconds with
     * milliseconds.
     */
    private static String DATE_PATTERN = "%tF %<tT.%<tL";

    private final String dateFormat;

    public SpaceTimeFormatter()
    {
        this(DATE_PATTERN);
    }

    public SpaceTimeFormatter(String dateFormat)
    {
        this.dateFormat = dateFormat;

    }

    @Override
    public String format(LogRecord record)
    {

        // only the last segment of the dotted logger name is shown
        String[] logNames = record.getLoggerName().split("\\.");

        String logName = logNames[logNames.length - 1];
        
        String prefix = String.format(dateFormat + ": %-10s[%s] ", record.getMillis(),
                "<" + Logger.translateLevel(record.getLevel()).toString() + ">", logName);

        // The raw message is used without parameter substitution; "a\nb" gives two lines, each
        // with the same prefix.
        String[] lines = record.getMessage().split("\n");

        StringBuilder sb = new StringBuilder();

        for(String l: lines)
        {
            sb.append(prefix);
            sb.append(l);
            sb.append("\n");
        }


        return sb.toString();
    }
}
