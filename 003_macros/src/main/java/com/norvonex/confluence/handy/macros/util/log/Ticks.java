/*
 * Starts a TickCollector whose first tick names the measured operation. When debug logging is on,
 * log writes one line with that name followed by each later tick's name and formatted duration.
 */
package com.norvonex.confluence.handy.macros.util.log;

import java.text.DecimalFormat;
import java.util.Iterator;

import org.slf4j.Logger;

public class Ticks {

    public static TickCollector start(String name) {
        final TickCollector collector = new TickCollector();
        collector.addTick(name);
        return collector;
    }

    public static void log(Logger log, TickCollector tickCollector) {
        if (!log.isDebugEnabled()) {
            return;
        }

        final Iterator<Tick> iterator = tickCollector.iterator();
        // The first tick only supplies the label, and its duration is not printed; start always
        // adds it, so next() has an element for collectors made there.
        final Tick initTick = iterator.next();

        StringBuilder sb = new StringBuilder();
        while (iterator.hasNext()) {
            final Tick current = iterator.next();
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(current.getName()).append(": ").append(formatValue(current.getValue()));

        }
        log.debug("Ticks - {} - {} ", initTick.getName(), sb);
    }

    private static final DecimalFormat df = new DecimalFormat("#.###");

    private static String formatValue(long value) {
        if (value < 1000L) {
            return value + "ns";
        } else {
            // Whole microseconds are kept before dividing, so 1234567ns becomes 1234 and prints as
            // 1.234ms.
            final long trunc = (value / 1000L);
            return df.format(trunc / 1000.0d) + "ms";
        }
    }
}
