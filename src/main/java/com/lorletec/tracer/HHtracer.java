package com.lorletec.tracer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class HHtracer extends AppenderSkeleton {

    private static HHNativeTracer tracer = new HHNativeTracer();

    protected void append(LoggingEvent loggingEvent) {
        // Log4j's integer level becomes severity and logger name becomes location; messages pass
        // without layout, a null message as "null".
        tracer.Trace(loggingEvent.getLevel().toInt(),
            loggingEvent.getLoggerName(), String.valueOf(loggingEvent.getMessage()));
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }
}
