/*
 * Checks TracingOkHttpRequestResponseInterceptor by sending calls through a real OkHttpClient to a
 * local MockWebServer. Both tests start with no trace on the thread. They expect the interceptor
 * to start a trace, send its ids in the trace_id and span_id headers, write a client-send and then
 * a client-receive record, and leave the thread with no trace afterwards.
 */
package log.trace.client.okhttp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hikvision.swdf.core.TraceLocalUtil;

import java.io.IOException;
import java.util.List;

import log.trace.TraceRecords;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;

public class TracingOkHttpRequestResponseInterceptorTest {
    @Rule
    public TraceRecords records = new TraceRecords();

    @Rule
    public MockWebServer server = new MockWebServer();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new TracingOkHttpRequestResponseInterceptor("shop", "client", "stock")).build();

    @Test
    public void requestCarriesNewTrace() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        HttpUrl url = server.url("/items?id=1");
        client.newCall(new Request.Builder().url(url).build()).execute().close();
        RecordedRequest request = server.takeRequest();
        List<String> lines = records.lines();
        assertTrue(lines.get(0).endsWith("traceId=" + request.getHeader("trace_id") + " spanId="
                + request.getHeader("span_id") + " client-send " + url));
        assertTrue(lines.get(1).endsWith(" client-receive succeeded"));
        assertNull(TraceLocalUtil.getTraceContext());
    }

    @Test
    public void failureReachesCallerAndEndsStartedTrace() throws Exception {
        HttpUrl url = server.url("/items");
        // Shutting the server down before the call makes the connection fail, so execute throws an
        // IOException instead of returning a response.
        server.shutdown();
        assertThrows(IOException.class, () -> client.newCall(new Request.Builder().url(url).build()).execute());
        // Index 1, because index 0 is the client-send record written before the request failed.
        assertTrue(records.lines().get(1).contains(" client-receive failed message="));
        assertNull(TraceLocalUtil.getTraceContext());
    }
}
