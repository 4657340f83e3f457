/*
 * Contract for resolved talk records of a page: set stores one, get lists them by type label.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.talk.ao.entity.TalkResolvedPage;

@Transactional
public interface TalkResolvedPageService {

    void set(Long pageId, String talkId, Integer status);

    TalkResolvedPage[] get(Long pageId, String type);
}
