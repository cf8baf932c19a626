/*
 * Drives TracingFilter with Spring's mock request, response and chain, configured with componentId
 * shop, segmentId web and an ignore list. A request without trace headers should get a new trace.
 * A request with them should keep the caller's ids. In both cases the ids are echoed in response
 * headers and a server-receive record is logged, then a server-send record. An exception from the
 * chain must reach the caller unchanged, and an ignored URL must pass on with no header and no
 * record.
 */
package log.trace.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.servlet.ServletException;

import log.trace.TraceRecords;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class TracingFilterTest {
    @Rule
    public TraceRecords records = new TraceRecords();

    private final TracingFilter filter = new TracingFilter();

    private final MockHttpServletResponse response = new MockHttpServletResponse();

    private final MockFilterChain chain = new MockFilterChain();

    @Before
    public void setUp() throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("componentId", "shop");
        config.addInitParameter("segmentId", "web");
        // The last test expects /static/.* to cover /app/static/site.css;jsessionid=A1, a URI that
        // has the /app context path before it and a path parameter after it.
        config.addInitParameter("ignorePattern", "/health,/static/.*");
        filter.init(config);
    }

    /**
     * Each request uses context path /app, so the URIs passed in begin with it, as a container
     * would give them.
     */
    private MockHttpServletRequest request(String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.setContextPath("/app");
        return request;
    }

    @Test
    public void requestWithoutHeadersStartsTrace() throws Exception {
        filter.doFilter(request("/app/orders"), response, chain);
        String traceId = response.getHeader("trace_id");
        String spanId = response.getHeader("span_id");
        assertNotNull(traceId);
        assertEquals("componentId=shop segmentId=web traceId=" + traceId + " spanId=" + spanId
                + " server-receive GET http://localhost/app/orders", records.lines().get(0));
        assertTrue(records.lines().get(1).endsWith("server-send succeeded"));
    }

    @Test
    public void requestWithHeadersContinuesCallersTrace() throws Exception {
        MockHttpServletRequest request = request("/app/orders");
        request.addHeader("trace_id", "t1");
        request.addHeader("span_id", "s1");
        filter.doFilter(request, response, chain);
        // The caller's ids t1 and s1 must come back unchanged rather than new ids.
        assertEquals("t1", response.getHeader("trace_id"));
        assertEquals("s1", response.getHeader("span_id"));
    }

    @Test
    public void downstreamFailureReachesContainer() throws Exception {
        try {
            // This chain throws, so the test passes only if the filter rethrows the
            // ServletException instead of swallowing it and still writes a failed server-send
            // record.
            filter.doFilter(request("/app/orders"), response, (req, res) -> {
                throw new ServletException("down");
            });
            fail("exception was swallowed");
        } catch (ServletException e) {
            assertEquals("down", e.getMessage());
        }
        assertTrue(records.lines().get(1).endsWith("server-send failed message=down detail="));
    }

    @Test
    public void ignoredUrlPassesUntouched() throws Exception {
        filter.doFilter(request("/app/static/site.css;jsessionid=A1"), response, chain);
        // MockFilterChain records the request only when it is invoked, so a non-null value shows
        // the request went on downstream.
        assertNotNull(chain.getRequest());
        assertNull(response.getHeader("trace_id"));
        assertTrue(records.lines().isEmpty());
    }
}
