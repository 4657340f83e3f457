/*
 * Declares how a page's current status and its status history are read, checked, created, updated
 * and deleted as two content properties, each stored under its own key.
 */
package com.norvonex.confluence.handy.macros.pagestatus.property;

import com.atlassian.confluence.api.model.content.Content;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.pagestatus.property.model.PageStatusHistoryProperty;
import com.norvonex.confluence.handy.macros.pagestatus.property.model.PageStatusProperty;

import java.util.Optional;

public interface PageStatusPropertiesManager {

    String PAGE_STATUS_PROPERTY_KEY = "handy-macros_page-status";
    String PAGE_STATUS_HISTORY_PROPERTY_KEY = "handy-macros_page-status-history";
    /**
     * Upper bound on the number of change entries kept in the history property; the implementation
     * keeps the newest entries and drops older ones beyond this count.
     */
    int PAGE_STATUS_HISTORY_MAX_SIZE = 50;

    Optional<PageStatusProperty> getPageStatusProperty(long contentId);

    Optional<PageStatusHistoryProperty> getPageStatusHistoryProperty(long contentId);

    boolean isPageStatusPropertyExists(long contentId);

    boolean isPageStatusHistoryPropertyExists(long contentId);

    void createPageStatusProperties(Content content, StatusDto status);

    void updatePageStatusProperties(Content content, StatusDto status);

    void deletePageStatusProperties(long contentId);
}
