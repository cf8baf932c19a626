/*
 * Adds trace headers to outgoing OkHttp requests and records a client send/receive pair around
 * each call through TraceRecordGenerator. A constructor runs traceInit once with the component,
 * segment and optional module. For each call, intercept reads the thread's trace context, starting
 * a trace first if none exists. It then copies the trace and span ids into request headers and
 * brackets chain.proceed with clientSend and a success or failure record. A per-thread start flag
 * makes sure the trace is ended only by the call that began it.
 */
package log.trace.client.okhttp;

import com.hikvision.swdf.core.TraceContext;
import com.hikvision.swdf.core.TraceLocalUtil;
import com.hikvision.swdf.header.TracingHeader;
import com.hikvision.swdf.impl.TraceRecordGenerator;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TracingOkHttpRequestResponseInterceptor implements Interceptor {
    private String componentId;
    private String segmentId;
    private String module;

    /**
     * Set to 1 only when intercept itself started the trace on this thread; traceEnd checks and
     * clears it, so a trace opened by an outer caller is left open.
     */
    private ThreadLocal<Integer> start = new ThreadLocal<>();

    public TracingOkHttpRequestResponseInterceptor(String componentId, String segmentId) {
        this.componentId = componentId;
        this.segmentId = segmentId;
        TraceRecordGenerator.traceInit(componentId, segmentId);
    }

    public TracingOkHttpRequestResponseInterceptor(String componentId, String segmentId, String module) {
        this.componentId = componentId;
        this.segmentId = segmentId;
        this.module = module;
        if (this.module != null && this.module.length() > 0) {
            // A null or empty module falls back to the two-argument traceInit, the same as the
            // first constructor.
            TraceRecordGenerator.traceInit(componentId, segmentId, module);
        } else {
            TraceRecordGenerator.traceInit(componentId, segmentId);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        TraceContext tcOut = TraceLocalUtil.getTraceContext();
        if (tcOut == null) {
            TraceRecordGenerator.traceStart();
            start.set(1);
        }
        // Read again because traceStart may have just created the context that was null above.
        tcOut = TraceLocalUtil.getTraceContext();
        String trace_id = tcOut.getTraceId();
        String span_id = tcOut.getSpanId();

        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        builder.addHeader(TracingHeader.TraceId.getName(), trace_id);
        builder.addHeader(TracingHeader.SpanId.getName(), span_id);
        // Recorded with the full URL, including any query string, before the request is sent.
        TraceRecordGenerator.clientSend(request.url().url().toString());

        Response response;
        try {
            response = chain.proceed(builder.build());
            TraceRecordGenerator.clientReceiveSucceed();
        } catch (Exception e) {
            // The failure is recorded and the trace closed before the same exception is rethrown.
            TraceRecordGenerator.clientReceiveFailed(e.getMessage(), "");
            traceEnd();
            throw e;
        }
        traceEnd();
        return response;
    }

    private void traceEnd() {
        if (start.get() != null) {
            TraceRecordGenerator.traceEnd();
            start.remove();
        }
    }

    /**
     * @return the componentId
     */
    public String getComponentId() {
        return componentId;
    }

    /**
     * @param componentId the componentId to set
     */
    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    /**
     * @return the segmentId
     */
    public String getSegmentId() {
        return segmentId;
    }

    /**
     * @param segmentId the segmentId to set
     */
    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    /**
     * @return the module
     */
    public String getModule() {
        return module;
    }

    /**
     * @param module the module to set
     */
    public void setModule(String module) {
        this.module = module;
    }

}
