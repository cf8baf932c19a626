/*
 * Stand-in for the maker's trace SDK (com.hikvision.swdf), which no registry serves and which can't be had here.
 * Only the members that this project calls.
 */
package com.hikvision.swdf.core;

/**
 * The trace id and span id of the trace that a thread is in.
 */
public class TraceContext {
    private final String traceId;

    private final String spanId;

    public TraceContext(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }
}
