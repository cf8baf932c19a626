/*
 * Stand-in for the maker's trace SDK (com.hikvision.swdf), which no registry serves and which can't be had here.
 * Only the members that this project calls.
 */
package com.hikvision.swdf.header;

/**
 * The HTTP headers that carry a trace from one service to the next.
 */
public enum TracingHeader {
    TraceId("trace_id"),
    SpanId("span_id");

    private final String name;

    TracingHeader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
