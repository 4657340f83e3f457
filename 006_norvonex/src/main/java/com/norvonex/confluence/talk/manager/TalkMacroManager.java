package com.norvonex.confluence.talk.manager;

/*
* Interface for work with talk macro
* */
public interface TalkMacroManager {
    /**
     * Returns a new id for a talk macro, unique across the whole instance.
     */
    String getNextId();
}
