/*
 * Checks that LazyTimeZonePatternLayoutEncoder prints %d in the JVM default time zone as it is at
 * the moment each event is written. The zone is set to +01:00 before the encoder starts and
 * changed to +05:30 between two events, and the output must show each offset in turn. The original
 * default is restored in finally because it is JVM-wide and would otherwise leak into other tests.
 */
package logback.encoder;

import static org.junit.Assert.assertEquals;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import java.io.ByteArrayOutputStream;
import java.util.TimeZone;

import org.junit.Test;

public class LazyTimeZonePatternLayoutEncoderTest {

    @Test
    public void dateFollowsDefaultTimeZoneChange() {
        TimeZone original = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
            // A private LoggerContext keeps this logger and appender apart from the global logging
            // configuration.
            LoggerContext context = new LoggerContext();
            LazyTimeZonePatternLayoutEncoder encoder = new LazyTimeZonePatternLayoutEncoder();
            encoder.setContext(context);
            // %d{XXX} prints only the zone offset, such as +05:30, so the output does not depend
            // on the clock time.
            encoder.setPattern("%d{XXX} %level %msg%n");
            encoder.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<ILoggingEvent>();
            appender.setContext(context);
            appender.setEncoder(encoder);
            appender.setOutputStream(out);
            appender.start();
            Logger logger = context.getLogger("app");
            logger.addAppender(appender);

            logger.info("one");
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            logger.info("two");
            // The second line shows +05:30, so the date converter noticed the change and was
            // started again between the two events.
            assertEquals(String.format("+01:00 INFO one%n+05:30 INFO two%n"), out.toString());
        } finally {
            TimeZone.setDefault(original);
        }
    }
}
