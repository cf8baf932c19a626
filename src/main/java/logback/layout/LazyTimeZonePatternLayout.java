package logback.layout;

import java.util.TimeZone;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.pattern.DateConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * A PatternLayout whose %d / %date follow the JVM's default time zone as it is when each event is written,
 * not as it was when the layout started.
 */
public class LazyTimeZonePatternLayout extends PatternLayout {

    public LazyTimeZonePatternLayout() {
        // Put in the instance converter map, so only this layout's %d and %date use the lazy
        // converter and other layouts keep logback's own DateConverter.
        getInstanceConverterMap().put("d", LazyTimeZoneDateConverter.class.getName());
        getInstanceConverterMap().put("date", LazyTimeZoneDateConverter.class.getName());
    }

    /**
     * logback's DateConverter, started again whenever the default time zone has changed since it last started.
     */
    public static class LazyTimeZoneDateConverter extends DateConverter {
        private volatile TimeZone timeZone;

        @Override
        public void start() {
            // Saved before super.start() so that convert compares against the zone the restarted
            // formatter was built with.
            timeZone = TimeZone.getDefault();
            super.start();
        }

        @Override
        public String convert(ILoggingEvent event) {
            // DateConverter fixes its zone at start, so a changed default zone is only picked up
            // by starting again.
            if (!TimeZone.getDefault().equals(timeZone)) {
                start();
            }
            return super.convert(event);
        }
    }
}
