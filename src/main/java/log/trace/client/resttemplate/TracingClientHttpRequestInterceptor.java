/*
 * Adds the thread's trace and span ids to the headers of each outgoing RestTemplate request, as
 * the OkHttp interceptor does. It also records the client send, then success or failure, through
 * TraceRecordGenerator. When the thread has no trace context, it starts one and ends it after the
 * call; an existing context is joined and left open. Each constructor runs traceInit once for the
 * instance.
 */
package log.trace.client.resttemplate;

import com.hikvision.swdf.core.TraceContext;
import com.hikvision.swdf.core.TraceLocalUtil;
import com.hikvision.swdf.header.TracingHeader;
import com.hikvision.swdf.impl.TraceRecordGenerator;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class TracingClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

	private String componentId;
	private String segmentId;
	private String module;
	public TracingClientHttpRequestInterceptor(String componentId,String segmentId){
		this.componentId = componentId;
		this.segmentId = segmentId;
		TraceRecordGenerator.traceInit(componentId,segmentId);
	}
	
	public TracingClientHttpRequestInterceptor(String componentId,String segmentId,String module){
		this.componentId = componentId;
		this.segmentId = segmentId;
		this.module = module;
		if (this.module != null && this.module.length() > 0) {
			TraceRecordGenerator.traceInit(componentId,segmentId,module);
		}else{
			TraceRecordGenerator.traceInit(componentId,segmentId);
		}
	}
	
	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body,
			ClientHttpRequestExecution execution) throws IOException {
		TraceContext tcOut = TraceLocalUtil.getTraceContext();
		// A local flag is enough here because start and end happen in the same call; only a trace
		// started by this call is ended.
		boolean start = false;
		if (tcOut == null) {
			TraceRecordGenerator.traceStart();
			start= true;
		}
		
		tcOut = TraceLocalUtil.getTraceContext();
		TraceRecordGenerator.clientSend(request.getURI().getPath());
		String trace_id = tcOut.getTraceId();
		String span_id = tcOut.getSpanId();
		
		// The headers are added to the request in place, and execution.execute sends them along.
		request.getHeaders().add(TracingHeader.TraceId.getName(), trace_id);
		request.getHeaders().add(TracingHeader.SpanId.getName(), span_id);
		
		try {
			ClientHttpResponse response = execution.execute(request, body);
			TraceRecordGenerator.clientReceiveSucceed();
			if(start){
				TraceRecordGenerator.traceEnd();
			}
			return response;
		} catch (Exception e) {
			// traceEnd still runs for a trace started here before the exception propagates.
			TraceRecordGenerator.clientReceiveFailed(e.getMessage(),"");
			if(start){
				TraceRecordGenerator.traceEnd();
			}
			throw e;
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

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
	

}
