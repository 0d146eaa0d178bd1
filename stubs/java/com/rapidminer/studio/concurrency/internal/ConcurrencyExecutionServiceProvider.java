// Stand-in for the host program RapidMiner Studio
// (com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider).
package com.rapidminer.studio.concurrency.internal;

/** Hands out the background execution service. */
public final class ConcurrencyExecutionServiceProvider {

    public static final ConcurrencyExecutionServiceProvider INSTANCE = new ConcurrencyExecutionServiceProvider();

    private final ConcurrencyExecutionService service = new ConcurrencyExecutionService();

    private ConcurrencyExecutionServiceProvider() {
    }

    /** The stand-in's service is always ready. */
    public boolean isInitialized() {
        return true;
    }

    public ConcurrencyExecutionService getService() {
        return service;
    }
}
