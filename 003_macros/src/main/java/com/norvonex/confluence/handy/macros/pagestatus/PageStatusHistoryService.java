package com.norvonex.confluence.handy.macros.pagestatus;

import com.norvonex.confluence.handy.macros.rest.pagestatus.entity.history.PageStatusHistoryRestEntity;

import java.util.List;

/**
 * Lists the status changes of a page, newest first.
 */
public interface PageStatusHistoryService {

    List<PageStatusHistoryRestEntity> getPageStatusHistoryRestEntities(long contentId);
}
