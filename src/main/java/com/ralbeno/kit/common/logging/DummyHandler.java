package com.ralbeno.kit.common.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Placeholder that {@link Logger} holds as the default handler until a real one is added. It
 * publishes nothing; its formatter is the one the first real handler takes over.
 */
public class DummyHandler extends Handler
{
    public DummyHandler()
    {
        setFormatter(new SpaceTimeFormatter());
    }

    @Override
    public void publish(LogRecord record)
    {
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }
}
