/*
 * Formats records like SpaceTimeFormatter but without the time, so output stays the same from run
 * to run: each message line gets the padded level and the last segment of the logger name.
 */
package com.ralbeno.kit.common.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class TestFormatter extends Formatter
{

    @Override
    public String format(LogRecord record)
    {
        // only the last segment of the dotted logger name is shown
        String[] logNames = record.getLoggerName().split("\\.");

        String logName = logNames[logNames.length - 1];

        // For a WARNING record from logger a.b.Main, "<WARNING>" is nine characters and is padded
        // to ten, giving the prefix "<WARNING> [Main] ".
        String prefix = String.format("%-10s[%s] ",
                "<" + Logger.translateLevel(record.getLevel()).toString() + ">", logName);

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
