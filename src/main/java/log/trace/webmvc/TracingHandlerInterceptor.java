/*
 * Traces Spring MVC controller calls in one of two ways. When the request carries both trace_id
 * and span_id headers, preHandle records a server receive under the handler's span name. Otherwise
 * it starts a trace only for handler methods annotated with TraceStartValidator and records the
 * call as an invoke. afterCompletion closes whichever kind was opened, uses the thread-local
 * action to tell them apart, and then clears it. init must be called separately to run traceInit,
 * because the constructors do not call it.
 */
package log.trace.webmvc;

import com.hikvision.swdf.annotation.SpanNameAnnotation;
import com.hikvision.swdf.annotation.TraceStartValidator;
import com.hikvision.swdf.core.TraceContext;
import com.hikvision.swdf.core.TraceLocalUtil;
import com.hikvision.swdf.impl.TraceRecordGenerator;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class TracingHandlerInterceptor implements HandlerInterceptor {

    private String componentId;

    private String segmentId;

    private String module;

    public TracingHandlerInterceptor() {
        super();
    }

    public TracingHandlerInterceptor(String componentId, String segmentId) {
        super();
        this.componentId = componentId;
        this.segmentId = segmentId;
    }

    public TracingHandlerInterceptor(String componentId, String segmentId, String module) {
        super();
        this.componentId = componentId;
        this.segmentId = segmentId;
        this.module = module;
    }
    /**
     * No constructor calls this; the owner must call it once after componentId, segmentId and
     * module are set.
     */
    public void init() {
        if (module != null && module.length() > 0) {
            TraceRecordGenerator.traceInit(componentId, segmentId, module);
        }else{
            TraceRecordGenerator.traceInit(componentId, segmentId);
        }
    }

    /**
     * Static, so shared by all instances. It holds "invoke" between preHandle and afterCompletion
     * on the same request thread when this interceptor started the trace.
     */
    private static ThreadLocal<String> action = new ThreadLocal<String>();

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The header names here are the literal strings "trace_id" and "span_id", not values
        // looked up from TracingHeader.
        String trace_id = request.getHeader("trace_id");
        String span_id = request.getHeader("span_id");
        // A blank header value counts as missing here, unlike the null-only check in
        // TracingFilter.
        if (StringUtils.isEmpty(trace_id) || StringUtils.isEmpty(span_id)) {
            //判断是否为需要开启追踪
            if (handler instanceof HandlerMethod) {
                HandlerMethod methodHandler = (HandlerMethod) handler;
                TraceStartValidator traceStart = methodHandler.getMethodAnnotation(TraceStartValidator.class);
                SpanNameAnnotation spanNameAnnotation = methodHandler.getMethodAnnotation(SpanNameAnnotation.class);
                if (traceStart != null) {
                    TraceRecordGenerator.traceStart();
                    action.set("invoke");
                    // A non-blank annotation name wins; otherwise the span is named
                    // ClassName.method, e.g. "UserController.list".
                    if (spanNameAnnotation != null && StringUtils.isNotBlank(spanNameAnnotation.name())) {
                        TraceRecordGenerator.invoke(spanNameAnnotation.name());
                    } else {
                        TraceRecordGenerator.invoke(getMethodPretty(methodHandler.getMethod()));
                    }
                }
            }
        } else {
            if (handler instanceof HandlerMethod) {
                SpanNameAnnotation spanNameAnnotation = ((HandlerMethod) handler).getMethodAnnotation(SpanNameAnnotation.class);
                if (spanNameAnnotation != null && StringUtils.isNotBlank(spanNameAnnotation.name())) {
                    TraceRecordGenerator.serverRecieve(trace_id, span_id, spanNameAnnotation.name());
                } else {
                    // Without a span name, the full Method.toString() signature is used as the
                    // name.
                    TraceRecordGenerator.serverRecieve(trace_id, span_id, ((HandlerMethod) handler).getMethod().toString());
                }
            }
        }

        // Always returns true, so tracing never stops the request from reaching the handler.
        return true;
    }

    private String getMethodPretty(Method method) {
        return new StringBuilder(method.getDeclaringClass().getSimpleName()).append(".").append(method.getName()).toString();
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView)
            throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                Exception ex) throws Exception {
        // "invoke" means preHandle started this trace, so it is closed here with a return record
        // and traceEnd.
        if ("invoke".equals(action.get())) {
            if (ex != null) {
                TraceRecordGenerator.returnFailed(ex.getMessage(), "");
            } else {
                TraceRecordGenerator.returnSucceed();
            }
            TraceRecordGenerator.traceEnd();
        } else {
            // Otherwise the server span is closed only if a trace context exists on the thread;
            // with none, nothing is recorded and no headers are set.
            TraceContext tcOut = TraceLocalUtil.getTraceContext();
            if (tcOut != null) {
                if (ex != null) {
                    TraceRecordGenerator.serverSendFailed(ex.getMessage(), "");
                } else {
                    TraceRecordGenerator.serverSendSucceed();
                }
                // 将traceid与spanid写入response
                response.setHeader("trace_id", tcOut.getTraceId());
                response.setHeader("span_id", tcOut.getSpanId());
            }
        }
        // Cleared on every completion so a pooled thread does not carry "invoke" into its next
        // request.
        action.remove();
    }

    /**
     * @return the componentId
     */
    public String getComponentId() {
        return componentId;
    }

    /**
     * @param componentId
     *         the componentId to set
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
     * @param segmentId
     *         the segmentId to set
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
     * @param module
     *         the module to set
     */
    public void setModule(String module) {
        this.module = module;
    }
}
