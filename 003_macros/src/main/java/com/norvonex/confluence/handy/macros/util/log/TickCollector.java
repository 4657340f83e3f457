/*
 * Records elapsed-time steps: each addTick stores the nanoseconds since the previous tick (or
 * since construction) and moves the reference point on, and iterator returns the ticks in the
 * order they were added.
 */
package com.norvonex.confluence.handy.macros.util.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TickCollector {

    private final Collection<Tick> ticks = new ArrayList<>();
    private long lastValue = 0;

    public TickCollector() {
        lastValue = System.nanoTime();
    }

    public void addTick(String name) {
        final long current = System.nanoTime();
        ticks.add(new Tick(name, current - lastValue));
        lastValue = current;
    }

    public Iterator<Tick> iterator() {
        return ticks.iterator();
    }


}
