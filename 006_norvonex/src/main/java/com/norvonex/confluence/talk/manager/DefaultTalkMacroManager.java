/*
 * Hands out sequential ids such as "talk-1" and "talk-2", keeping the next counter value in
 * Bandana's global context so numbering carries on between calls.
 */
package com.norvonex.confluence.talk.manager;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import org.springframework.stereotype.Component;

/*
* Stores in bandana persistence manager
* */
@Component
public class DefaultTalkMacroManager implements TalkMacroManager {
    private BandanaManager bandanaManager;

    public DefaultTalkMacroManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * Synchronized so that no two callers on this object read the same counter before either
     * stores its increment.
     */
    public synchronized String getNextId() {
        Integer id = (Integer) bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, getKey());
        // With nothing stored yet, the id starts at 1, 2 is saved, and "talk-1" is returned.
        if (id == null) {
            id = 1;
        }
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, getKey(), id + 1);
        return getCommentId(id);
    }

    private String getKey() {
        return "talk-next-id";
    }

    private String getCommentId(Integer id) {
        return "talk-" + id;
    }
}
