/*
 * A JUnit rule that captures the events logged to the logger named after TraceRecordGenerator
 * during one test and returns their messages. before attaches a started ListAppender, the test
 * runs, lines reads what was captured, and after detaches the appender and calls traceEnd, so a
 * trace left by one test does not carry into the next test on the same thread.
 */
package log.trace;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.hikvision.swdf.impl.TraceRecordGenerator;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.slf4j.LoggerFactory;

/**
 * Collects the trace records written during a test, and leaves the thread without a trace after it.
 */
public class TraceRecords extends ExternalResource {
    /**
     * Cast to logback's Logger because only that type can add and detach appenders; the cast
     * throws ClassCastException if slf4j is bound to another backend.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger(TraceRecordGenerator.class);

    private final ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();

    @Override
    protected void before() {
        // Started before it is attached, because a logback appender that is not started drops the
        // events it is given.
        appender.start();
        logger.addAppender(appender);
    }

    @Override
    protected void after() {
        logger.detachAppender(appender);
        TraceRecordGenerator.traceEnd();
    }

    public List<String> lines() {
        List<String> lines = new ArrayList<String>();
        for (ILoggingEvent event : appender.list) {
            // getFormattedMessage fills the {} placeholders with their arguments, so each entry is
            // the record text without level, time or logger name.
            lines.add(event.getFormattedMessage());
        }
        return lines;
    }
}
