/*
 * Contract for producing new macro id strings.
 */
package com.norvonex.confluence.talk.macro;

public interface MacroIdGenerator {
    String generateId();
}
