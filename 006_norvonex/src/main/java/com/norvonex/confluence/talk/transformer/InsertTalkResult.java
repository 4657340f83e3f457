/*
 * Pairs the storage markup produced by an insertion attempt with a flag saying whether anything
 * was inserted; the constructor takes the storage text first, then the flag.
 */
package com.norvonex.confluence.talk.transformer;

public class InsertTalkResult {
    private boolean isInserted;
    private String newStorage;

    public InsertTalkResult(String newStorage, boolean isInserted) {
        this.isInserted = isInserted;
        this.newStorage = newStorage;
    }

    public boolean isInserted() {
        return isInserted;
    }

    public String getNewStorage() {
        return newStorage;
    }
}
