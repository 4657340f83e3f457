package com.norvonex.confluence.handy.macros.util.log;

import lombok.Value;

/**
 * A named tick and the nanoseconds elapsed since the tick before it.
 */
@Value
public class Tick {
    String name;
    long value;
}
