package com.jalrilor.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds the IOObjects from the most recent {@code run_process}, keyed by 1-based result position,
 * so follow-up code can reference them as {@code output:N}.
 *
 * <p>Static, not session-scoped.
 */
public final class LastRunHolder {

    /**
     * Volatile so a set() on one thread is seen by readers. The two fields are written separately,
     * so a reader may briefly pair new outputs with the old timestamp.
     */
    private static volatile List<Object> outputs = Collections.emptyList();
    private static volatile long capturedAt;

    private LastRunHolder() { }

    /** Replace the held outputs with the latest run's result tuple (positions are 1-based). */
    public static void set(List<?> outs) {
        // Copied, so later changes to the caller's list don't alter the held outputs. Null means
        // empty.
        outputs = outs == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(outs));
        capturedAt = System.currentTimeMillis();
    }

    /** Drop the held outputs, so an {@code output:N} ref no longer resolves to a previous run's data. */
    public static void clear() {
        set(null);
    }

    /** The held outputs (unmodifiable, possibly empty). */
    public static List<Object> outputs() {
        return outputs;
    }

    /** Epoch-millis of the last {@link #set} or {@link #clear}, or {@code 0} before the first one. */
    public static long capturedAt() {
        return capturedAt;
    }

    /** The held output at 1-based {@code n}, or null when out of range / nothing held. */
    public static Object get(int oneBased) {
        // One read of the volatile, so the bounds check and the get use the same list.
        List<Object> local = outputs;
        return oneBased >= 1 && oneBased <= local.size() ? local.get(oneBased - 1) : null;
    }

    /** Parse {@code "output:N"} (case-insensitive) to N, or null when the ref is not an output ref. */
    public static Integer parseOutputRef(String ref) {
        if (ref == null) {
            return null;
        }
        String s = ref.trim().toLowerCase(Locale.ROOT);
        if (!s.startsWith("output:")) {
            return null;
        }
        try {
            int n = Integer.parseInt(s.substring("output:".length()).trim());
            // "output:0", "output:-2", and numbers too big for an int all yield null. " OUTPUT: 3
            // " yields 3.
            return n >= 1 ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
