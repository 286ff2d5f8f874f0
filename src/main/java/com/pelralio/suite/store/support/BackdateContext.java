package com.pelralio.suite.store.support;

import java.time.OffsetDateTime;

/**
 * Date that replaces now() for the invoice made by the current thread's sale (a backdated sale).
 */
public final class BackdateContext {

    /**
     * The value is per thread. Every begin needs an end, usually in finally, or a pooled thread
     * keeps the date for later work.
     */
    private static final ThreadLocal<OffsetDateTime> DATE = new ThreadLocal<>();

    private BackdateContext() {
    }

    public static void begin(OffsetDateTime date) {
        // begin(null) leaves the context inactive.
        DATE.set(date);
    }

    public static void end() {
        DATE.remove();
    }

    public static boolean isActive() {
        return DATE.get() != null;
    }

    public static OffsetDateTime getDate() {
        return DATE.get();
    }

    /** The backdate date when one is set, else OffsetDateTime.now(). */
    public static OffsetDateTime now() {
        OffsetDateTime date = DATE.get();
        // When no date is set, the real current time is used.
        return date != null ? date : OffsetDateTime.now();
    }
}
