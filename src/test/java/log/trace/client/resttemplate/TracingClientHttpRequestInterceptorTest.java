/*
 * Checks TracingClientHttpRequestInterceptor on a RestTemplate whose requests
 * MockRestServiceServer answers without using the network. One test runs inside a trace already
 * started on the thread and expects that trace's ids in the headers and the same trace still in
 * place afterwards. The other test runs with no trace and expects the trace the interceptor
 * started to be ended after the failed call.
 */
package log.trace.client.resttemplate;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.hikvision.swdf.core.TraceContext;
import com.hikvision.swdf.core.TraceLocalUtil;
import com.hikvision.swdf.impl.TraceRecordGenerator;

import java.io.IOException;
import java.util.List;

import log.trace.TraceRecords;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class TracingClientHttpRequestInterceptorTest {
    @Rule
    public TraceRecords records = new TraceRecords();

    private final RestTemplate restTemplate = new RestTemplate();

    private final MockRestServiceServer server;

    /**
     * The interceptor and the mock server are set up in the constructor because JUnit builds a new
     * instance for each test, so no expectations carry over from one test to the next.
     */
    public TracingClientHttpRequestInterceptorTest() {
        restTemplate.getInterceptors().add(new TracingClientHttpRequestInterceptor("shop", "client"));
        server = MockRestServiceServer.bindTo(restTemplate).build();
    }

    @Test
    public void requestCarriesCurrentTrace() {
        // A trace started first should be continued rather than replaced; the assertSame below
        // checks that the very same context object is still current after the call.
        TraceRecordGenerator.traceStart();
        TraceContext trace = TraceLocalUtil.getTraceContext();
        server.expect(requestTo("http://stock/items?id=1"))
                .andExpect(header("trace_id", trace.getTraceId()))
                .andExpect(header("span_id", trace.getSpanId()))
                .andRespond(withSuccess());
        restTemplate.getForObject("http://stock/items?id=1", String.class);
        server.verify();
        List<String> lines = records.lines();
        // Unlike the OkHttp test, the send record here is expected to end with the path only,
        // without host or query.
        assertTrue(lines.get(0).endsWith(" client-send /items"));
        assertTrue(lines.get(1).endsWith(" client-receive succeeded"));
        assertSame(trace, TraceLocalUtil.getTraceContext());
    }

    @Test
    public void failureReachesCallerAndEndsStartedTrace() {
        // withException makes the mock throw this IOException while the request executes, and
        // RestTemplate wraps it in ResourceAccessException.
        server.expect(requestTo("http://stock/items")).andRespond(withException(new IOException("down")));
        assertThrows(ResourceAccessException.class, () -> restTemplate.getForObject("http://stock/items", String.class));
        // The line ends in detail=, so the failure record carries the message down and an empty
        // detail.
        assertTrue(records.lines().get(1).endsWith(" client-receive failed message=down detail="));
        // No trace was set before the call, so the trace the interceptor started must be gone
        // afterwards.
        assertNull(TraceLocalUtil.getTraceContext());
    }
}
