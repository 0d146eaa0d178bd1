package com.jalrilor.tools;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Captures the plugin's own java.util.logging output in a bounded ring so it can be
 * queried later. Records reaching this handler are still emitted by the other handlers,
 * so this only adds a queryable view.
 */
public final class LogCaptureRing extends Handler {

    // Bound on the capture ring; the oldest lines are dropped beyond it.
    public static final int MAX_SIZE = 2000;

    /**
     * One shared instance, so attachTo can detect an earlier attach by identity and repeat loads
     * never add a second copy of this handler.
     */
    private static final LogCaptureRing INSTANCE = new LogCaptureRing();

    private static final class Entry {
        final int level;
        final boolean thrown;
        final String line;
        Entry(int level, boolean thrown, String line) {
            this.level = level;
            this.thrown = thrown;
            this.line = line;
        }
    }

    /**
     * Only touched under this object's lock (publish, recent and size are synchronized); addLast
     * and removeFirst keep trimming cheap.
     */
    private final LinkedList<Entry> buffer = new LinkedList<>();

    private LogCaptureRing() {
        // Capture every level; filtering happens when reading.
        setLevel(Level.ALL);
    }

    /** The shared singleton - the plugin attaches this one handler to its logger. */
    public static LogCaptureRing getInstance() {
        return INSTANCE;
    }

    /** Bind the shared handler to {@code logger} exactly once. Idempotent across repeat loads. */
    public static void attachTo(Logger logger) {
        for (Handler h : logger.getHandlers()) {
            if (h == INSTANCE) {
                return;
            }
        }
        logger.addHandler(INSTANCE);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // A record with neither message nor exception carries nothing to show; one with only an
        // exception is kept with an empty message.
        if (record == null || (record.getMessage() == null && record.getThrown() == null)) {
            return;
        }
        // A record without a level is ranked as INFO so level filtering still has a value to
        // compare.
        int level = record.getLevel() == null ? Level.INFO.intValue() : record.getLevel().intValue();
        buffer.addLast(new Entry(level, record.getThrown() != null, format(record)));
        // Trims oldest-first, so the ring never holds more than MAX_SIZE lines.
        while (buffer.size() > MAX_SIZE) {
            buffer.removeFirst();
        }
    }

    /**
     * Render one record as {@code LEVEL [logger] | message | Thrown: msg}. Parses the message
     * through {@link MessageFormat} when record parameters exist (the {@code LOG.fine("... {0}", x)}
     * call style), so placeholders resolve to values rather than the raw {@code {0}} template.
     */
    public static String format(LogRecord r) {
        String level = r.getLevel() == null ? "INFO" : r.getLevel().getName();
        String msg = r.getMessage() == null ? "" : r.getMessage();
        // Without parameters the template is kept verbatim, so quotes or braces in a plain message
        // are not treated as MessageFormat syntax.
        if (r.getParameters() != null && r.getParameters().length > 0) {
            try {
                msg = MessageFormat.format(msg, r.getParameters());
            } catch (IllegalArgumentException ignored) {
                // keep the raw template rather than lose the line
            }
        }
        String logger = r.getLoggerName() == null ? "" : " [" + r.getLoggerName() + "]";
        String thrown = r.getThrown() == null ? ""
                : " | " + r.getThrown().getClass().getSimpleName() + ": " + r.getThrown().getMessage();
        return level + logger + " | " + msg + thrown;
    }

    /**
     * The last {@code n} captured lines at or above {@code minLevel}, oldest → newest. With
     * {@code includeThrown} set, lines of records carrying an exception are kept even below
     * {@code minLevel}.
     */
    public synchronized List<String> recent(int n, Level minLevel, boolean includeThrown) {
        // A null level keeps every line.
        int min = minLevel == null ? Level.ALL.intValue() : minLevel.intValue();
        List<String> out = new ArrayList<>();
        for (Entry e : buffer) {
            if (e.level < min && (!includeThrown || !e.thrown)) {
                continue;
            }
            out.add(e.line);
        }
        // A negative n counts as 0 and yields an empty list; with 50 matches and n = 10 the result
        // starts at match 40.
        int start = Math.max(0, out.size() - Math.max(0, n));
        // A copy, so the caller holds no view onto this list.
        return new ArrayList<>(out.subList(start, out.size()));
    }

    /** Number of records currently held. */
    public synchronized int size() {
        return buffer.size();
    }

    @Override
    public void flush() {
        // no-op - nothing is buffered beyond the ring itself
    }

    @Override
    public void close() {
        // no-op - the singleton handler stays usable
    }
}
