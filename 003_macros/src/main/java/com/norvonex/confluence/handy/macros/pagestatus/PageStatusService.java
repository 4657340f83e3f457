package com.norvonex.confluence.handy.macros.pagestatus;

import com.atlassian.confluence.api.model.content.Content;
import com.norvonex.confluence.handy.macros.pagestatus.dto.PageStatusDto;
import com.norvonex.confluence.handy.macros.pagestatus.dto.PageStatusEditorDto;

/**
 * Reads and changes the status of a page, kept in the page's content properties.
 */
public interface PageStatusService {

    PageStatusDto getPageStatusOrEmpty(long contentId);

    PageStatusEditorDto getPageStatusForEditorOrEmpty(long contentId, String spaceKey);

    void addPageStatusForContent(Content content, int statusId, int statusSetId);

    void updatePageStatusForContent(Content content, int statusId, int statusSetId);

    void deletePageStatusForContent(long contentId);
}
