/*
 * Stand-in for the maker's trace SDK (com.hikvision.swdf), which no registry serves and which can't be had here.
 * Only the members that this project calls.
 */
package com.hikvision.swdf.impl;

import com.hikvision.swdf.core.TraceContext;
import com.hikvision.swdf.core.TraceLocalUtil;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and ends the current thread's trace and writes its records, one line each at INFO on this class's logger.
 */
public class TraceRecordGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(TraceRecordGenerator.class);

    private static volatile String componentId;

    private static volatile String segmentId;

    private static volatile String module;

    public static void traceInit(String componentId, String segmentId) {
        traceInit(componentId, segmentId, null);
    }

    public static void traceInit(String componentId, String segmentId, String module) {
        TraceRecordGenerator.componentId = componentId;
        TraceRecordGenerator.segmentId = segmentId;
        TraceRecordGenerator.module = module;
    }

    public static void traceStart() {
        TraceLocalUtil.setTraceContext(new TraceContext(newId(), newId()));
    }

    public static void traceEnd() {
        TraceLocalUtil.setTraceContext(null);
    }

    public static void serverRecieve(String traceId, String spanId, String name) {
        TraceLocalUtil.setTraceContext(new TraceContext(traceId, spanId));
        record("server-receive", name);
    }

    public static void serverSendSucceed() {
        record("server-send", "succeeded");
    }

    public static void serverSendFailed(String message, String detail) {
        record("server-send", failed(message, detail));
    }

    public static void clientSend(String url) {
        record("client-send", url);
    }

    public static void clientReceiveSucceed() {
        record("client-receive", "succeeded");
    }

    public static void clientReceiveFailed(String message, String detail) {
        record("client-receive", failed(message, detail));
    }

    public static void invoke(String name) {
        record("invoke", name);
    }

    public static void returnSucceed() {
        record("return", "succeeded");
    }

    public static void returnFailed(String message, String detail) {
        record("return", failed(message, detail));
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String failed(String message, String detail) {
        return "failed message=" + message + " detail=" + detail;
    }

    private static void record(String event, String value) {
        TraceContext traceContext = TraceLocalUtil.getTraceContext();
        LOGGER.info("componentId={} segmentId={}{} traceId={} spanId={} {} {}", componentId, segmentId,
                module == null ? "" : " module=" + module, traceContext.getTraceId(), traceContext.getSpanId(),
                event, value);
    }
}
