/*
 * Builds a LazyTimeZonePatternLayout from this encoder's context, pattern and header flag, starts
 * it, and installs it as the layout before the base class starts.
 */
package logback.encoder;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import logback.layout.LazyTimeZonePatternLayout;

public class LazyTimeZonePatternLayoutEncoder extends
        PatternLayoutEncoderBase<ILoggingEvent> {

    @Override
    public void start() {
        LazyTimeZonePatternLayout lazyTimeZonePatternLayout = new LazyTimeZonePatternLayout();
        lazyTimeZonePatternLayout.setContext(context);
        lazyTimeZonePatternLayout.setPattern(getPattern());
        lazyTimeZonePatternLayout.setOutputPatternAsHeader(outputPatternAsHeader);
        lazyTimeZonePatternLayout.start();
        layout = lazyTimeZonePatternLayout;
        // Called after the layout is assigned, so the base start sees a started layout.
        super.start();
    }

}
