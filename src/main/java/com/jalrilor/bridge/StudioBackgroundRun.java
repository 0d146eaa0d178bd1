package com.jalrilor.bridge;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and controls Studio's background process execution through the
 * concurrency-execution service.
 *
 * <p>Every call is reflective and fails soft: the whole service is
 * internal API (the class name carries {@code internal}). When it is
 * unreachable the caller gets "unknown", an empty result or {@code false}.
 */
public final class StudioBackgroundRun {

    private static final Logger LOG = Logger.getLogger(StudioBackgroundRun.class.getName());
    private static final String PROVIDER =
            "com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider";
    private static final String SERVICE =
            "com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionService";
    private static final String EXECUTION =
            "com.rapidminer.studio.concurrency.internal.util.ProcessBackgroundExecution";

    private StudioBackgroundRun() {}

    /** Lifecycle of a background execution, collapsed to what tools need. */
    public enum Status { PENDING, RUNNING, FINISHED, FAILED, STOPPED, UNKNOWN }

    /** Loads a class by name, or null when it is unavailable. */
    private static Class<?> cls(String name) {
        try {
            // Uses this class's own class loader and initialises the class on load.
            return Class.forName(name, true, StudioBackgroundRun.class.getClassLoader());
        } catch (Throwable t) {
            LOG.log(Level.FINE, "background execution class unavailable: " + name, t);
            return null;
        }
    }

    /**
     * Returns null both when the method returns null and when the lookup or the invocation fails.
     * Callers treat the two cases the same.
     */
    private static Object call(Object target, Class<?> declaring, String method,
                               Class<?>[] sig, Object... args) {
        try {
            Method m = declaring.getMethod(method, sig);
            // setAccessible is called before invoking the method by reflection.
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (Throwable t) {
            LOG.log(Level.FINE, "background execution call failed: "
                    + declaring.getSimpleName() + "." + method, t);
            return null;
        }
    }

    /** The backing service instance, or null when the feature is off/unavailable. */
    private static Object service() {
        Class<?> provider = cls(PROVIDER);
        if (provider == null) return null;
        try {
            Object instance = provider.getField("INSTANCE").get(null);
            // Only an explicit FALSE stops here. If the isInitialized call fails it returns null,
            // and getService is still tried.
            Object initialised = call(instance, provider, "isInitialized", new Class[0]);
            if (Boolean.FALSE.equals(initialised)) return null;
            return call(instance, provider, "getService", new Class[0]);
        } catch (Throwable t) {
            LOG.log(Level.FINE, "ConcurrencyExecutionServiceProvider unavailable", t);
            return null;
        }
    }

    /** True when the execution classes are reachable in this Studio build. */
    public static boolean available() {
        return service() != null && cls(EXECUTION) != null;
    }

    /**
     * Starts {@code process} as a background execution via
     * {@code executeProcess(Process)}.
     *
     * @return {@code true} only when Studio accepted the process; {@code false}
     *         when the service is unreachable, the {@code com.rapidminer.Process}
     *         class is gone, or Studio refused
     */
    public static boolean start(Object process) {
        Object svc = service();
        Class<?> api = cls(SERVICE);
        Class<?> processClass = cls("com.rapidminer.Process");
        if (svc == null || api == null || processClass == null || process == null) {
            return false;
        }
        try {
            // The method is looked up by the exact com.rapidminer.Process parameter type.
            Method m = api.getMethod("executeProcess", processClass);
            m.setAccessible(true);
            m.invoke(svc, process);
            // True means the invocation did not throw; the return value is not looked at.
            return true;
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Studio refused the background execution", t);
            return false;
        }
    }

    /** Finds the execution Studio has for the given process, or null. */
    private static Object executionFor(Object process) {
        Object svc = service();
        Class<?> api = cls(SERVICE);
        Class<?> executionClass = cls(EXECUTION);
        if (svc == null || api == null || executionClass == null) return null;
        Object raw = call(svc, api, "getExecutions", new Class[0]);
        // When getExecutions fails or gives something that is not a List, the result is null, the
        // same as "not found".
        if (!(raw instanceof List<?> list)) return null;
        for (Object execution : list) {
            if (execution == null || !executionClass.isInstance(execution)) continue;
            // Either the executed process or the original one may match.
            Object ran = call(execution, executionClass, "getProcess", new Class[0]);
            Object original = call(execution, executionClass, "getOriginalProcess", new Class[0]);
            // Identity comparison; the first execution that matches wins.
            if (ran == process || original == process) {
                return execution;
            }
        }
        return null;
    }

    /** Current status of Studio's background execution of the given process. */
    public static Status status(Object process) {
        Object execution = executionFor(process);
        if (execution == null) return Status.UNKNOWN;
        // The method is looked up on the execution's runtime class rather than on the loaded
        // EXECUTION class.
        Object state = call(execution, execution.getClass(), "getBackgroundExecutionState", new Class[0]);
        if (state == null) return Status.UNKNOWN;
        Class<?> stateClass = state.getClass();
        // Order matters: failed and stopped win over running, and ended wins over started. If
        // every call fails or returns false, the result is PENDING, not UNKNOWN.
        if (Boolean.TRUE.equals(call(state, stateClass, "isFailed", new Class[0]))) return Status.FAILED;
        if (Boolean.TRUE.equals(call(state, stateClass, "isStopped", new Class[0]))) return Status.STOPPED;
        if (Boolean.TRUE.equals(call(state, stateClass, "isRunning", new Class[0]))) return Status.RUNNING;
        if (Boolean.TRUE.equals(call(state, stateClass, "isEnded", new Class[0]))) return Status.FINISHED;
        // Started but neither running nor ended still counts as RUNNING.
        if (Boolean.TRUE.equals(call(state, stateClass, "isStarted", new Class[0]))) return Status.RUNNING;
        return Status.PENDING;
    }

    /**
     * Results Studio collected for the run, or an empty list.
     */
    public static List<?> results(Object process) {
        Object execution = executionFor(process);
        Object state = execution == null ? null
                : call(execution, execution.getClass(), "getBackgroundExecutionState", new Class[0]);
        // Missing execution or state gives an immutable empty list.
        if (state == null) return List.of();
        Object results = call(state, state.getClass(), "getResults", new Class[0]);
        return results instanceof List<?> list ? list : List.of();
    }

    /** The exception that failed the run, when Studio kept one. */
    public static Throwable failure(Object process) {
        Object execution = executionFor(process);
        Object state = execution == null ? null
                : call(execution, execution.getClass(), "getBackgroundExecutionState", new Class[0]);
        if (state == null) return null;
        Object t = call(state, state.getClass(), "getException", new Class[0]);
        return t instanceof Throwable throwable ? throwable : null;
    }

    /** Studio's process log text, or "" when unavailable. */
    public static String log(Object process) {
        Object execution = executionFor(process);
        Object state = execution == null ? null
                : call(execution, execution.getClass(), "getBackgroundExecutionState", new Class[0]);
        if (state == null) return "";
        Object content = call(state, state.getClass(), "getLogContent", new Class[0]);
        return content == null ? "" : String.valueOf(content);
    }

    /** Asks Studio to stop the background execution of {@code process}, if running. */
    public static boolean stop(Object process) {
        Object svc = service();
        Class<?> api = cls(SERVICE);
        Class<?> executionClass = cls(EXECUTION);
        Object execution = executionFor(process);
        // Returns false when no execution matches the process, so stopping a process that was
        // never started is a no-op.
        if (svc == null || api == null || executionClass == null || execution == null) {
            return false;
        }
        try {
            Method m = api.getMethod("stopProcessExecution", executionClass);
            m.setAccessible(true);
            m.invoke(svc, execution);
            return true;
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "could not stop the background execution", t);
            return false;
        }
    }

    /** Stable label for tool output / UI. */
    public static String describe(Status status) {
        // Locale.ROOT keeps the lowercasing the same under any default locale: FINISHED gives
        // "finished". A null status gives "UNKNOWN" in upper case, while Status.UNKNOWN gives
        // "unknown".
        return status == null ? "UNKNOWN" : status.name().toLowerCase(Locale.ROOT);
    }
}
