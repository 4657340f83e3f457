/*
 * Contract for the talks of a page: set stores a set of comments for a page, and get reads them
 * filtered by type and by whether the caller is a site admin.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.talk.ao.entity.TalkActualPage;
import com.norvonex.confluence.talk.entity.Comment;

import java.util.Set;

@Transactional
public interface TalkActualPageService {

    void set(Long pageId, Set<Comment> comment);

    TalkActualPage[] get(Long pageId, String type, Boolean siteAdmin);
}
