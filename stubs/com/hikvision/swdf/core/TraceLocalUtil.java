/*
 * Stand-in for the maker's trace SDK (com.hikvision.swdf), which no registry serves and which can't be had here.
 * Only the members that this project calls.
 */
package com.hikvision.swdf.core;

/**
 * Holds each thread's current trace.
 */
public class TraceLocalUtil {
    private static final ThreadLocal<TraceContext> TRACE_CONTEXT = new ThreadLocal<TraceContext>();

    /**
     * @return the current thread's trace, or null where it has none
     */
    public static TraceContext getTraceContext() {
        return TRACE_CONTEXT.get();
    }

    /**
     * @param traceContext the current thread's trace; null leaves the thread with none
     */
    public static void setTraceContext(TraceContext traceContext) {
        if (traceContext == null) {
            TRACE_CONTEXT.remove();
        } else {
            TRACE_CONTEXT.set(traceContext);
        }
    }
}
