/*
 * Records a server receive/send span for each HTTP request that FilterMatcher does not exclude.
 * Settings come from the constructors or setters; init lets non-empty filter init parameters
 * override them, then builds the matcher and calls traceInit, so init must run before doFilter.
 * For a traced request, the trace and span ids come from the request headers, and a new trace is
 * started when either header is missing. serverRecieve and then serverSendSucceed or
 * serverSendFailed bracket the rest of the chain. On success, the context's ids are written to the
 * response headers.
 */
package log.trace.servlet;

import com.hikvision.swdf.core.TraceContext;
import com.hikvision.swdf.core.TraceLocalUtil;
import com.hikvision.swdf.header.TracingHeader;
import com.hikvision.swdf.impl.TraceRecordGenerator;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 拦截所有http请求，是否设置traceid与spanid，若没有，设置新的traceid与spanid。
 */
public class TracingFilter implements Filter {
    /**
     * Kept from init only to read the init parameters.
     */
    private FilterConfig filterConfig;

    private FilterMatcher filterMatcher;

    private String componentId;

    private String segmentId;

    private String module;

    private String ignorePattern;

    public TracingFilter() {

    }

    /**
     * Used when the filter is created in code; init still runs afterwards and can replace these
     * values with init parameters.
     */
    public TracingFilter(String componentId, String segmentId, String ignorePattern) {
        this.componentId = componentId;
        this.ignorePattern = ignorePattern;
        this.segmentId = segmentId;
    }

    public TracingFilter(String componentId, String segmentId, String module, String ignorePattern) {
        this.componentId = componentId;
        this.ignorePattern = ignorePattern;
        this.segmentId = segmentId;
        this.module = module;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        String componentId = this.filterConfig.getInitParameter("componentId");
        if (componentId != null && componentId.length() > 0) {
            this.componentId = componentId;
        }
        String segmentId = this.filterConfig.getInitParameter("segmentId");
        if (segmentId != null && segmentId.length() > 0) {
            this.segmentId = segmentId;
        }
        String module = this.filterConfig.getInitParameter("module");
        if (module != null && module.length() > 0) {
            this.module = module;
        }
        String ignorePattern = this.filterConfig.getInitParameter("ignorePattern");
        if (ignorePattern != null && ignorePattern.length() > 0) {
            this.ignorePattern = ignorePattern;
        }
        // Built from the final ignorePattern, after any init-parameter override.
        filterMatcher = new FilterMatcher(this.ignorePattern);
        if (this.module != null && this.module.length() > 0) {
            TraceRecordGenerator.traceInit(this.componentId, this.segmentId, this.module);
        } else {
            TraceRecordGenerator.traceInit(this.componentId, this.segmentId);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Matching uses the context-relative path from getRequestUrl, so ignore patterns are
        // written without the context path.
        if (filterMatcher.matches(getRequestUrl((HttpServletRequest) request))) {
            chain.doFilter(request, response);
        } else {
            String trace_id = ((HttpServletRequest) request).getHeader(TracingHeader.TraceId.getName());
            String span_id = ((HttpServletRequest) request).getHeader(TracingHeader.SpanId.getName());
            // A trace is started only if a header is absent; an empty header value counts as
            // present and is passed on unchanged.
            if (trace_id == null || span_id == null) {
                TraceRecordGenerator.traceStart();
                TraceContext tcOut = TraceLocalUtil.getTraceContext();
                trace_id = tcOut.getTraceId();
                span_id = tcOut.getSpanId();
            }

            try {
                StringBuffer url_buffer = new StringBuffer(((HttpServletRequest) request).getMethod()).append(" ").append(((HttpServletRequest) request).getRequestURL());
                TraceRecordGenerator.serverRecieve(trace_id, span_id, url_buffer.toString());
                chain.doFilter(request, response);
                TraceRecordGenerator.serverSendSucceed();
            } catch (Exception e) {
                // The failure is recorded and the exception rethrown, so the response headers
                // below are set only when the chain completes normally.
                TraceRecordGenerator.serverSendFailed(e.getMessage(), "");
                throw e;
            }

            // After the chain returns, the ids are read from the thread's trace context, not from
            // the request headers.
            TraceContext tcOut = TraceLocalUtil.getTraceContext();
            // 将traceid与spanid写入response
            ((HttpServletResponse) response).setHeader(TracingHeader.TraceId.getName(), tcOut.getTraceId());
            ((HttpServletResponse) response).setHeader(TracingHeader.SpanId.getName(), tcOut.getSpanId());
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Returns the request URI with any ";jsessionid=" segment removed and the context path
     * stripped, e.g. "/app/users;jsessionid=AB" with context "/app" gives "/users"; any exception
     * yields "".
     */
    protected String getRequestUrl(HttpServletRequest httpRequest) {
        try {
            String requesturl = httpRequest.getRequestURI();
            String contextPath = httpRequest.getContextPath();
            if (requesturl.contains(";jsessionid=")) {
                int start = requesturl.indexOf(";jsessionid=");
                int end = requesturl.indexOf("?");
                if (end == -1) {
                    requesturl = requesturl.substring(0, start);
                } else {
                    // Whatever follows the first "?" is kept after the session id segment is cut
                    // out.
                    requesturl = requesturl.substring(0, start) + requesturl.substring(end);
                }
            }
            if (!contextPath.equals("/")) {
                // replaceFirst treats the context path as a regex and removes its first match.
                requesturl = requesturl.replaceFirst(contextPath, "");
            }
            return requesturl;
        } catch (Exception e) {
            return "";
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
     * @return the comma-separated regexps of ignored urls
     */
    public String getIgnorePattern() {
        return ignorePattern;
    }

    /**
     * @param ignorePattern the comma-separated regexps of ignored urls
     */
    public void setIgnorePattern(String ignorePattern) {
        this.ignorePattern = ignorePattern;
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
