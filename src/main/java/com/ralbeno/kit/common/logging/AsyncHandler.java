/*
 * Keeps logging calls from waiting on output: publish only offers a record to a bounded fair queue
 * of 30 and counts a drop when it is full, while one daemon thread takes records, drains whatever
 * else is queued and publishes them to the wrapped handler. Level and formatter calls are
 * forwarded straight to the wrapped handler. close() interrupts that thread, waits up to ten
 * seconds, publishes any leftovers on the caller's thread and then closes the wrapped handler. The
 * drop counter is shared with the outputter, which resets it to zero after each batch.
 */
package com.ralbeno.kit.common.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Handler that queues log records and hands them to a wrapped handler on a background thread.
 * Records that do not fit into the queue are dropped and counted.
 */
public class AsyncHandler extends Handler
{

    /**
     * Core and maximum of one give a pool of exactly one thread, which the constructor's single
     * runnable then occupies.
     */
    private static int EXECUTOR_CORE_POOL_SIZE = 1;
    private static int EXECUTOR_MAX_POOL_SIZE = 1;
    private static long EXECUTOR_KEEPALIVE = 1;
    private static TimeUnit EXECUTOR_KEEPALIVE_UNIT = TimeUnit.MINUTES;
    private static int EXECUTOR_QUEUE_SIZE = 1;
    private static boolean EXECUTOR_IS_DAEMON = true;

    /**
     * Capacity of the record queue: once 30 records are waiting, publish discards further ones
     * until the outputter drains it.
     */
    private static int OUTPUTTER_QUEUE_SIZE = 30;
    private static int SKIP_REPORT_THRESHOLD = 0;

    /**
     * close() waits at most this long for the outputter thread to end before draining the queue
     * itself.
     */
    private static long SHUTDOWN_BLOCK_TIME = 10l;
    private static TimeUnit SHUTDOWN_BLOCK_TIME_UNIT = TimeUnit.SECONDS;

    private final BlockingQueue<LogRecord> logRecords;

    private final Handler handler;

    private final ExecutorService executor;

    /**
     * Records dropped since the outputter last published a batch; the same instance is handed to
     * LoggerOutputter.
     */
    private final AtomicInteger skipCount;



    @Override
    public void flush() {
        handler.flush();
    }

    /**
     * Stops the outputter, waiting at most SHUTDOWN_BLOCK_TIME for it, then publishes the records
     * still queued before the wrapped handler is closed.
     */
    @Override
    public void close() {
        // shutdownNow interrupts the outputter, which is usually blocked in take() and leaves its
        // loop on the resulting InterruptedException.
        executor.shutdownNow();
        try {
            executor.awaitTermination(SHUTDOWN_BLOCK_TIME, SHUTDOWN_BLOCK_TIME_UNIT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LogRecord record;
        // Records still queued after the outputter stops are published here on the caller's
        // thread, in queue order.
        while ((record = logRecords.poll()) != null) {
            handler.publish(record);
        }
        handler.close();
    }

    @Override
    public void publish(LogRecord record) {
        // offer never blocks, so a slow wrapped handler cannot hold up logging callers; the cost
        // is that a full queue discards the record.
        if(!logRecords.offer(record)) {
            skipCount.incrementAndGet();
        }
    }

    @Override
    public void setLevel(Level level) {
        handler.setLevel(level);
    }

    @Override
    public void setFormatter(Formatter formatter) {
        handler.setFormatter(formatter);
    }

    @Override
    public Formatter getFormatter() {
        return handler.getFormatter();
    }

    public AsyncHandler(Handler handler)
    {
       this.handler = handler;

        // Fair mode makes blocked threads get access in FIFO order.
        this.logRecords = new ArrayBlockingQueue<LogRecord>(OUTPUTTER_QUEUE_SIZE, true);
        this.executor = getExecutor();
        skipCount = new AtomicInteger(0);
        // The outputter loops until close() interrupts it, so it occupies the executor's only
        // thread until then.
        executor.execute(new LoggerOutputter(logRecords, this.handler, skipCount));
    }

    private ExecutorService getExecutor() {
        return new ThreadPoolExecutor(EXECUTOR_CORE_POOL_SIZE,
                EXECUTOR_MAX_POOL_SIZE, EXECUTOR_KEEPALIVE, EXECUTOR_KEEPALIVE_UNIT,
                getQueue(), getThreadFactory());
    }

    private BlockingQueue<Runnable> getQueue() {
        return  new ArrayBlockingQueue<Runnable>(EXECUTOR_QUEUE_SIZE);
    }

    private ThreadFactory getThreadFactory() {
        return new ThreadFactory()
                {
                    @Override
                    public Thread newThread(Runnable r)
                    {
                        // Every thread gets the same name, and as a daemon it does not keep the
                        // JVM running.
                        Thread t = new Thread(r, "Logging AsyncHandler thread");
                        t.setDaemon(EXECUTOR_IS_DAEMON);
                        return t;
                    }
                };
    }

    private class LoggerOutputter implements Runnable
    {


        private final BlockingQueue<LogRecord> logRecords;
        private final Handler handler;

        private final AtomicInteger skipCount;

        public LoggerOutputter(BlockingQueue<LogRecord> logRecords, Handler outputHandler,
                               AtomicInteger skipCount)
        {
            this.logRecords = logRecords;
            this.handler = outputHandler;
            this.skipCount = skipCount;
        }


        @Override
        public void run()
        {
            // Sized to the queue's full capacity (size plus remaining capacity, 30 here), so
            // draining never has to grow the list.
            List<LogRecord> writeBuffer = new ArrayList<LogRecord>(listMax());
            Thread thisThread = Thread.currentThread();

            LogRecord record;

            while (!thisThread.isInterrupted())
            {
                try
                {
                    // take blocks until a record arrives, so the thread idles without spinning.
                    record = logRecords.take();
                }
                catch(InterruptedException e)
                {
                    break;
                }

                // publish the waited-for record plus everything else already queued
                writeBuffer.clear();
                logRecords.drainTo(writeBuffer);

                // The record from take is published before the drained ones, which keeps queue
                // order.
                handler.publish(record);
                for(LogRecord r: writeBuffer) {
                    handler.publish(r);
                }

                skipCount.getAndSet(0);
            }

        }

        private int listMax() {
            return logRecords.size() + logRecords.remainingCapacity();
        }
    }

}
