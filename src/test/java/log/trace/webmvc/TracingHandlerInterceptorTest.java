/*
 * Runs TracingHandlerInterceptor in a standalone MockMvc around a small controller. A handler
 * marked TraceStartValidator and reached without trace headers should get an invoke record and
 * then a return record, in a trace that is ended afterwards. The span name comes from
 * SpanNameAnnotation where the handler has one and from the class and method name otherwise. With
 * trace headers, the same handler is logged instead as server-receive and server-send under the
 * caller's ids.
 */
package log.trace.webmvc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import com.hikvision.swdf.annotation.SpanNameAnnotation;
import com.hikvision.swdf.annotation.TraceStartValidator;
import com.hikvision.swdf.core.TraceLocalUtil;

import java.util.List;

import log.trace.TraceRecords;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

public class TracingHandlerInterceptorTest {
    @Rule
    public TraceRecords records = new TraceRecords();

    /**
     * /orders carries SpanNameAnnotation and /broken does not, so the tests cover both ways a span
     * name is chosen.
     */
    @RestController
    static class OrderController {
        @TraceStartValidator
        @SpanNameAnnotation(name = "placeOrder")
        @GetMapping("/orders")
        public String place() {
            return "ok";
        }

        @TraceStartValidator
        @GetMapping("/broken")
        public String broken() {
            // The exception leaves the handler and is rethrown from perform wrapped in a servlet
            // exception, which is why the test expects only Exception.
            throw new IllegalStateException("boom");
        }
    }

    private final MockMvc mvc;

    public TracingHandlerInterceptorTest() {
        TracingHandlerInterceptor interceptor = new TracingHandlerInterceptor("shop", "web", "orders");
        // init is called here by hand because the interceptor is built with new rather than by a
        // container.
        interceptor.init();
        mvc = MockMvcBuilders.standaloneSetup(new OrderController()).addInterceptors(interceptor).build();
    }

    @Test
    public void startValidatorStartsAndEndsTrace() throws Exception {
        mvc.perform(get("/orders"));
        List<String> lines = records.lines();
        // The message argument prints the whole line if the prefix check fails; module=orders
        // appears because a third constructor argument was given.
        assertTrue(lines.get(0), lines.get(0).startsWith("componentId=shop segmentId=web module=orders traceId="));
        assertTrue(lines.get(0).endsWith(" invoke placeOrder"));
        assertTrue(lines.get(1).endsWith(" return succeeded"));
        assertNull(TraceLocalUtil.getTraceContext());
    }

    @Test
    public void failingHandlerRecordsFailedReturn() throws Exception {
        assertThrows(Exception.class, () -> mvc.perform(get("/broken")));
        List<String> lines = records.lines();
        // Without SpanNameAnnotation the expected span name is the simple class name and the
        // method name joined by a dot.
        assertTrue(lines.get(0).endsWith(" invoke OrderController.broken"));
        assertTrue(lines.get(1).endsWith(" return failed message=boom detail="));
        assertNull(TraceLocalUtil.getTraceContext());
    }

    @Test
    public void requestWithHeadersIsServerReceiveAndSend() throws Exception {
        mvc.perform(get("/orders").header("trace_id", "t1").header("span_id", "s1"))
                .andExpect(header().string("trace_id", "t1"))
                .andExpect(header().string("span_id", "s1"));
        List<String> lines = records.lines();
        // With both headers present, the same handler gives server-receive and server-send
        // records, not invoke and return, and they keep t1 and s1.
        assertTrue(lines.get(0).endsWith("traceId=t1 spanId=s1 server-receive placeOrder"));
        assertTrue(lines.get(1).endsWith("traceId=t1 spanId=s1 server-send succeeded"));
    }
}
